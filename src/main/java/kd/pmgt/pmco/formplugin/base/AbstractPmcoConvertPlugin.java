/*
 * Declares no members; behaves exactly as AbstractPmgtConvertPlugin.
 */
package kd.pmgt.pmco.formplugin.base;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtConvertPlugin;

public class AbstractPmcoConvertPlugin extends AbstractPmgtConvertPlugin {

}

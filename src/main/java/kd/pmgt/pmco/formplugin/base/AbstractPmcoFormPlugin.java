/*
 * Declares no members; behaves exactly as AbstractPmgtFormPlugin.
 */
package kd.pmgt.pmco.formplugin.base;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtFormPlugin;

public class AbstractPmcoFormPlugin extends AbstractPmgtFormPlugin {

}

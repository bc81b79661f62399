/*
 * Declares no members; behaves exactly as AbstractPmgtListPlugin.
 */
package kd.pmgt.pmco.formplugin.base;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtListPlugin;

public class AbstractPmcoListPlugin extends AbstractPmgtListPlugin {
}

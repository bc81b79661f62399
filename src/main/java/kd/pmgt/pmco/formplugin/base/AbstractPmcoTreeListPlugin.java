/*
 * Declares no members; behaves exactly as AbstractPmgtTreeListPlugin.
 */
package kd.pmgt.pmco.formplugin.base;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;

public class AbstractPmcoTreeListPlugin extends AbstractPmgtTreeListPlugin {

}

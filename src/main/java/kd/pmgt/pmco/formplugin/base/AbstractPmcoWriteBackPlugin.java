/*
 * Declares no members; behaves exactly as AbstractPmgtWriteBackPlugin.
 */
package kd.pmgt.pmco.formplugin.base;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtWriteBackPlugin;

public class AbstractPmcoWriteBackPlugin extends AbstractPmgtWriteBackPlugin {
}

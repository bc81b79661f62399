package kd.pmgt.pmbs.formplugin.base;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Product base for list plugins; it adds nothing to the platform's.
 */
public class AbstractPmgtListPlugin extends AbstractListPlugin {
}

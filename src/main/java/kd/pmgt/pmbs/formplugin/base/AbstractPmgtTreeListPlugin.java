package kd.pmgt.pmbs.formplugin.base;

/**
 * Product base for tree list plugins; a list plugin as far as the callers go.
 */
public class AbstractPmgtTreeListPlugin extends AbstractPmgtListPlugin {
}

package kd.pmgt.pmbs.formplugin.base;

/**
 * Product base for write-back plugins; no subclass uses anything of it.
 */
public class AbstractPmgtWriteBackPlugin {
}

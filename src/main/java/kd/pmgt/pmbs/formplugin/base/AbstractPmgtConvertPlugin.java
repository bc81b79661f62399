package kd.pmgt.pmbs.formplugin.base;

/**
 * Product base for convert plugins; no subclass uses anything of it.
 */
public class AbstractPmgtConvertPlugin {
}

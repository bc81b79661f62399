package kd.pmgt.pmbs.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Product base for form plugins; it adds nothing to the platform's.
 */
public class AbstractPmgtFormPlugin extends AbstractFormPlugin {
}

// Stand-in for the platform class kd.bos.bill.AbstractBillPlugIn: base of bill form plug-ins; the host fires the form events of AbstractFormPlugin.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}

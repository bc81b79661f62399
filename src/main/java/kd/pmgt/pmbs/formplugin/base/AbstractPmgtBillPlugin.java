package kd.pmgt.pmbs.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Product base for bill plugins; it adds nothing to the platform's.
 */
public class AbstractPmgtBillPlugin extends AbstractBillPlugIn {
}

/*
 * Fills the currency fields of a newly created bill from its accounting organisation's currency.
 * afterCreateNewData runs after the parent's logic and stops quietly at the first gap: no org
 * field in the entity, no org value, or no currency found for it. Otherwise the same currency goes
 * into the currency and standard currency fields, each only when that field exists. Subclasses
 * change the field keys by overriding the three getters.
 */
package kd.pmgt.pmco.formplugin.base;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtBillPlugin;

public class AbstractPmcoBillPlugin extends AbstractPmgtBillPlugin {
    protected static final String DEFAULTCURRENCY = "currency";
    protected static final String DEFAULTSTDCURRENCY = "stdcurrency";
    protected static final String ACCOUNTINGORG = "org";

    protected String getCurrency() {
        return DEFAULTCURRENCY;
    }

    protected String getStdCurrency() {
        return DEFAULTSTDCURRENCY;
    }
    protected String getAccountingOrg() {
        return ACCOUNTINGORG;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataEntityProperty org = getModel().getDataEntityType().findProperty(getAccountingOrg());
        if(org == null){
            return;
        }
        DynamicObject orgObj = (DynamicObject)this.getModel().getValue(getAccountingOrg());
        if(orgObj == null){
            return;
        }
        // The cast needs the org's primary key to be a Long.
        DynamicObject currencyObj =  CurrencyHelper.getCurrency((Long)orgObj.getPkValue());
        if(currencyObj == null){
            return;
        }
        IDataEntityProperty currency = getModel().getDataEntityType().findProperty(getCurrency());
        if(currency != null){
            this.getModel().setValue(getCurrency(),currencyObj);
        }
        IDataEntityProperty stdCurrency = getModel().getDataEntityType().findProperty(getStdCurrency());
        if(stdCurrency != null){
            this.getModel().setValue(getStdCurrency(),currencyObj);
        }
    }

}

/*
 * Handles the budget data initialisation bill. Changing the project reloads the tree entry through
 * BudgetDataInitHelper, and changing either per-row initial amount re-collects that column and
 * re-sums the totals. When the tree entry already holds rows, a project change first asks for
 * confirmation. The previous project's pk is kept in the page cache under "project", so
 * confirmCallBack can restore it if the user declines or the new project fails checkProject.
 */
package kd.pmgt.pmco.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtBillPlugin;
import kd.pmgt.pmco.business.helper.BudgetDataInitHelper;

/**
 * description: 预算数据初始化表单插件
 *
 */
public class BudgetDataInitEditPlugin extends AbstractPmgtBillPlugin implements BeforeF7SelectListener {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        switch (propName) {
            case "project":
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
                // An empty tree entry has nothing to lose, so the new project is checked and
                // loaded at once without asking.
                if (!entryEntity.isEmpty()) {
                    // Only the pk is cached, as a string, or null when no project was set before.
                    this.getPageCache().put("project",oldValue != null ? ((DynamicObject) oldValue).getPkValue().toString() : null);
                    this.getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u9879\u76ee\u5c06\u6e05\u9664\u6240\u6709\u5df2\u7f16\u8f91\u7684\u6570\u636e\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "BudgetDataInitEditPlugin_2",
                            "pmgt-pmco-formplugin", new Object[0]),MessageBoxOptions.OKCancel, new ConfirmCallBackListener("project", this));
                } else {
                    boolean checkResult = BudgetDataInitHelper.checkProject((DynamicObject) newValue, this.getView());
                    // A project that fails checkProject clears the tree rows and empties the
                    // field, so no rows from a rejected project stay on the form.
                    if (!checkResult) {
                        getModel().deleteEntryData("treeentryentity");
                        getModel().setValue("project",null);
                        return;
                    } else {
                        BudgetDataInitHelper.loadDataByProject((DynamicObject) newValue, this.getView());
                    }
                }
                break;
            case "entryinitoccupyamt":
                // The field key tells collectInitAmt which column to gather, and the totals are
                // re-summed only after that.
                BudgetDataInitHelper.collectInitAmt("entryinitoccupyamt", this.getView());
                BudgetDataInitHelper.autoSumInitAmount(this.getView());
                break;
            case "entryinituseamt":
                BudgetDataInitHelper.collectInitAmt("entryinituseamt", this.getView());
                BudgetDataInitHelper.autoSumInitAmount(this.getView());
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case "project":
                if (MessageBoxResult.Yes.equals(result)) {
                    // The change happened before the dialog opened, so on confirmation the model
                    // already holds the new project and it is read back from the model.
                    boolean checkResult = BudgetDataInitHelper.checkProject((DynamicObject) this.getModel().getValue("project"), this.getView());
                    if (!checkResult ) {
                        getModel().deleteEntryData("treeentryentity");
                        // On a failed check, the field is set back to the cached pk string of the
                        // earlier project.
                        getModel().setValue("project",  this.getPageCache().get("project"));
                    } else {
                        BudgetDataInitHelper.loadDataByProject((DynamicObject) this.getModel().getValue("project"), this.getView());
                    }
                } else {
                    // beginInit and endInit wrap the restore so that setting the old project back
                    // does not fire propertyChanged, which would otherwise reopen the
                    // confirmation.
                    this.getModel().beginInit();
                    this.getModel().setValue("project", this.getPageCache().get("project"));
                    this.getModel().endInit();
                }
                break;
            default:
                break;
        }
    }
}

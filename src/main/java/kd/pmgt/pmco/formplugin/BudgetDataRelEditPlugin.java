/*
 * Drives the bill that links budget rows to business bills. Each entryentity row carries a
 * registration scheme (budgetregist), a bill number chosen by clicking entrybillno, and a
 * billprojectlist. A click on entrybillno is refused until the row's scheme is set; otherwise it
 * goes to BudgetDataRelHelper.clickBill, and a closed callback with action id ENTRY_BILL_NO_SELECT
 * hands the result to selectBill. Hyperlink clicks on the same field go to linkClickBill. Project
 * and year changes reload rows through the helper, and amount changes re-sum the totals. Submit is
 * held back while any row has an empty billprojectlist, until the user agrees to drop those rows.
 */
package kd.pmgt.pmco.formplugin;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtBillPlugin;
import kd.pmgt.pmco.business.helper.BudgetDataRelHelper;

public class BudgetDataRelEditPlugin extends AbstractPmgtBillPlugin implements HyperLinkClickListener, RowClickEventListener {
    private static final Log log = LogFactory.getLog(BudgetDataRelEditPlugin.class);
    /**
     * Action id checked in closedCallBack to send a returned selection to
     * BudgetDataRelHelper.selectBill.
     */
    private static final String ENTRY_BILL_NO_SELECT = "entry_bill_no_select";
    /**
     * Page-cache key read in propertyChanged; while it holds any value, changes to budgetregist
     * and entrybillno do not clear the dependent fields.
     */
    private static final String BILL_NO_CLOSE_CALL_BACK = "bill_no_close_call_back";

    @Override
    public void registerListener(EventObject e) {
        // An exception here is logged and swallowed, so the form keeps opening, possibly with one
        // of the listeners not registered.
        try {
            super.registerListener(e);
            TextEdit entryBillNoEdit = this.getControl("entrybillno");
            // The null checks let the plugin run on forms that lack either control.
            if (entryBillNoEdit != null) {
                entryBillNoEdit.addClickListener(this);
            }
            EntryGrid grid = this.getControl("entryentity");
            if (grid != null) {
                grid.addHyperClickListener(this);
            }
        } catch (Exception exception) {
            log.error(exception);
        }

    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        try {
            super.beforeClick(evt);
            // 校验预算登记方案不可为空
            int currentRow = BudgetDataRelHelper.getCurrentRow(this.getView());
            Object budgetRegister = this.getModel().getValue("budgetregist", currentRow);
            if (budgetRegister == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4e1a\u52a1\u5355\u636e\u9884\u7b97\u6ce8\u518c\u65b9\u6848\u3002", "BudgetDataRelEditPlugin_0", "pmgt-pmco-formplugin", new Object[0]));
                // Cancelling stops the click, so clickBill is not reached for a row without a
                // scheme.
                evt.setCancel(true);
            }
        } catch (Exception exception) {
            log.error(exception);
        }

    }

    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            Control c = (Control) evt.getSource();
            // The key is lower-cased before the comparison, so a control key in any case matches.
            String key = c.getKey().toLowerCase();
            if (key.equals("entrybillno")) {
                BudgetDataRelHelper.clickBill(this.getView(), this);
            }
        } catch (Exception exception) {
            log.error(exception);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        try {
            super.closedCallBack(event);
            String actionId = event.getActionId();
            if (ENTRY_BILL_NO_SELECT.equals(actionId)) {
                BudgetDataRelHelper.selectBill(event, this.getView());
            }
        } catch (Exception exception) {
            log.error(exception);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            super.propertyChanged(e);
            String propName = e.getProperty().getName();
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // The current row and the cached callback flag are read for every property, though
            // only the entry-field cases use them.
            int currentRow = BudgetDataRelHelper.getCurrentRow(this.getView());
            String isCallback = this.getPageCache().get(BILL_NO_CLOSE_CALL_BACK);
            switch (propName) {
                case "project":
                    boolean checkResult = BudgetDataRelHelper.checkProject((DynamicObject) newValue, this.getView());
                    if (!checkResult) {
                        // A project rejected by checkProject is replaced by the old value, and
                        // that write raises propertyChanged for project again.
                        getModel().setValue("project", oldValue);
                    } else {
                        BudgetDataRelHelper.loadDataByProject((DynamicObject) newValue, this.getView());
                        String billName = (String) getModel().getValue("billname");
                        DynamicObject project = (DynamicObject) newValue;
                        String projectName = project != null ? project.getString("name") : "";
                        // The bill name is rewritten only when a project was chosen, the name is
                        // not null, and the name is empty or lacks the project's name. For
                        // example, project "P1" with name "" becomes "P1" plus the suffix, while a
                        // name already containing "P1" is kept.
                        if (newValue != null && billName != null && (billName.isEmpty() || !billName.contains(projectName))) {

                            String splitStr = ResManager.loadKDString("\u9884\u7b97\u6570\u636e\u521d\u59cb\u5316\u5173\u8054", "BudgetDataRelEditPlugin_2", "pmgt-pmco-formplugin", new Object[0]);
                            billName = project.getString("name") + splitStr;
                            getModel().setValue("billname", billName);
                        }
                    }
                    break;
                case "year":
                    // A year change reloads the rows for the project already on the form.
                    BudgetDataRelHelper.loadDataByProject((DynamicObject) getModel().getValue("project"), this.getView());
                    break;
                case "amt":
                    BudgetDataRelHelper.autoSumAmount(this.getView());
                    break;
                case "budgetregist":
                    if (isCallback == null) {
                        // Outside a callback, a new scheme clears the row's bill number, so the
                        // bill has to be picked again under that scheme.
                        getModel().setValue("entrybillno", null, currentRow);
                    }
                    break;
                case "entrybillno":
                    if (isCallback == null) {
                        // Null and an empty string both count as cleared, and either one empties
                        // the row's billprojectlist.
                        if (newValue == null || Objects.equals(newValue.toString(), "")) {
                            getModel().setValue("billprojectlist", null, currentRow);
                        }
                    }
                    break;
                default:
                    break;

            }
        } catch (Exception exception) {
            log.error(exception);
        }


    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        try {
            String fieldName = event.getFieldName();
            if (StringUtils.equals("entrybillno", fieldName)) {
                BudgetDataRelHelper.linkClickBill(event, this.getView());
            }
        } catch (Exception exception) {
            log.error(exception);
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only submit is checked; other operations go through unchanged.
        if (operateKey.equals("submit")) {
            // 检查是否存在项目为空的行
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            boolean hasEmptyProject = false;
            for (DynamicObject entity : entryEntity) {
                DynamicObjectCollection billProjectList = entity.getDynamicObjectCollection("billprojectlist");
                // A single row with an empty billprojectlist is enough to stop the scan.
                if (billProjectList.isEmpty()) {
                    hasEmptyProject = true;
                    break;
                }
            }
            if (hasEmptyProject) {
                ConfirmCallBackListener callBack = new ConfirmCallBackListener("submit", this);
                this.getView().showConfirm(ResManager.loadKDString("\u9884\u7b97\u660e\u7ec6\u5b58\u5728\u9879\u76ee\u4e3a\u7a7a\u7684\u6570\u636e\uff0c\u662f\u5426\u9700\u8981\u81ea\u52a8\u6e05\u9664\u65e0\u9879\u76ee\u6570\u636e\u5e76\u63d0\u4ea4\uff1f", "BudgetDataRelEditPlugin_3", "pmgt-pmco-formplugin", new Object[0])
                        , MessageBoxOptions.OKCancel, callBack);
                // This submit is cancelled and is invoked again from confirmCallBack once the user
                // agrees; on Cancel nothing is submitted.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("submit".equals(callBackId)) {
            MessageBoxResult result = event.getResult();
            // The two results are compared by their numeric values.
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                // 清除项目为空的行
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                // An iterator is used so that rows can be removed while the collection is being
                // walked.
                Iterator<DynamicObject> iterator = entryEntity.iterator();
                while (iterator.hasNext()) {
                    DynamicObject next = iterator.next();
                    DynamicObjectCollection billProjectList = next.getDynamicObjectCollection("billprojectlist");
                    if (billProjectList.isEmpty()) {
                        // 删除行
                        iterator.remove();
                    }
                }
                // The model's entry cache and the grid are refreshed from the trimmed collection
                // and the totals re-summed before submit is invoked again. That submit passes
                // through beforeDoOperation, which now finds no empty row.
                getModel().updateEntryCache(entryEntity);
                this.getView().updateView("entryentity");
                BudgetDataRelHelper.autoSumAmount(this.getView());
                // 提交
                this.getView().invokeOperation("submit");
            }
        }
    }
}

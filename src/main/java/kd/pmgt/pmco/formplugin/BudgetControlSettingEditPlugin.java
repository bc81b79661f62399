/*
 * Drives the budget control setting bill. registerListener hooks both budget-item pickers to
 * beforeF7Select, which limits each picker to items not yet used in any budgetcontrolentry row;
 * project items are further limited to the chosen project and to source types other than IN.
 * afterCreateNewData fills the project from a custom parameter that the list plugin passes in, so
 * the project picker can be filtered straight away. propertyChanged rolls back a project item
 * chosen twice and enables org when the control type is "0". After a successful enable, the entry
 * rows are written through SaveServiceHelper.update.
 */
package kd.pmgt.pmco.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmco.formplugin.base.AbstractPmcoBillPlugin;

/**
 * description: 项目预算控制维度
 *
 */
public class BudgetControlSettingEditPlugin extends AbstractPmcoBillPlugin implements BeforeF7SelectListener {

    /**
     * Both item fields share this plugin as their F7 listener, so beforeF7Select has to tell them
     * apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit proBudgetItem = this.getControl("probudgetitem");
        proBudgetItem.addBeforeF7SelectListener(this);
        BasedataEdit orgBudgetItem = this.getControl("orgbudgetitem");
        orgBudgetItem.addBeforeF7SelectListener(this);
    }

    /**
     * A new bill opened from the project-filtered list takes the project the list hands on.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // BudgetControlSettingListPlugin.beforeShowBill sets this parameter only when its list is
        // filtered to a non-empty project id; otherwise it is absent and the field stays empty.
        Object project = this.getView().getFormShowParameter().getCustomParam("project");
        if (project != null) {
            this.getModel().setValue("project", project);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(propName,"probudgetitem")){
            DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");//项目预算科目不允许选择收入科目
            // Without a project the list filter below cannot be built, so the picker is cancelled
            // and a tip is shown instead.
            if (project == null){
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9879\u76ee\u3002","BudgetControlSettingEditPlugin_0","pmgt-pmco-formplugin",new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The rule in the comment above is enforced here by excluding items whose sourcetype
            // equals the value of BudgetSourceTypeEnum.IN.
            QFilter sourceTypeFilter = new QFilter("sourcetype","!=", BudgetSourceTypeEnum.IN.getValue());
            QFilter projectFilter = new QFilter("project","=",project.getPkValue());
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCustomParam("notonlyleaf","1");
            //过滤已选择的预算科目
            DynamicObjectCollection budgetEntryCol = this.getModel().getEntryEntity("budgetcontrolentry");
            // Items already picked in any row, including the row being edited, are collected here,
            // and empty cells are skipped. For example, rows holding items 101 and 102 plus one
            // empty row give {101, 102}, so neither item appears in the picker.
            Set<Object> proBudgetIdSet = new HashSet<>(16);
            for (DynamicObject budgetEntry : budgetEntryCol) {
                DynamicObject proBudgetItem = budgetEntry.getDynamicObject("probudgetitem");
                if (proBudgetItem!=null){
                    proBudgetIdSet.add(proBudgetItem.getPkValue());
                }
            }
            QFilter proBudgetIdFilter = new QFilter("id","not in",proBudgetIdSet);
            // The three conditions are joined with AND and appended to the list's existing
            // filters, so the picker shows only unused, non-IN items of this project.
            showParameter.getListFilterParameter().getQFilters().add(projectFilter.and(proBudgetIdFilter).and(sourceTypeFilter));
        }else if (StringUtils.equals(propName,"orgbudgetitem")) {
            //过滤已选择的预算科目
            DynamicObjectCollection budgetEntryCol = this.getModel().getEntryEntity("budgetcontrolentry");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Set<Object> orgBudgetIdSet = new HashSet<>(16);
            for (DynamicObject budgetEntry : budgetEntryCol) {
                DynamicObject orgBudgetItem = budgetEntry.getDynamicObject("orgbudgetitem");
                if (orgBudgetItem!=null){
                    orgBudgetIdSet.add(orgBudgetItem.getPkValue());
                }
            }
            // Org items get only the not-yet-used filter, with no project or source-type
            // condition, so this picker opens even when no project is chosen.
            QFilter budgetIdFilter = new QFilter("id","not in",orgBudgetIdSet);
            showParameter.getListFilterParameter().getQFilters().add(budgetIdFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read, and its row index identifies the entry row being
        // edited.
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        if (StringUtils.equals("probudgetitem",propName)){
            //校验预算项是否重复
            if (newValue == null){
                // A cleared cell cannot clash with another row, so no check runs.
                return;
            }
            DynamicObject newProBudget = (DynamicObject) newValue;
            DynamicObjectCollection budgetControlEntryCol = this.getModel().getEntryEntity("budgetcontrolentry");
            int size = budgetControlEntryCol.size();
            // Every other row is compared by id, and an id of 0 means that row holds no item. For
            // example, if row 2 already holds item 101 and row 0 is set to 101, a tip names the
            // item and row 0 is set back to its old value.
            for (int i = 0; i < size; i++) {
                if (rowIndex!=i){
                    DynamicObject budgetControl = budgetControlEntryCol.get(i);
                    long proBudgetItemId = budgetControl.getLong("probudgetitem_id");
                    if (proBudgetItemId!=0 && newProBudget.getLong("id")==proBudgetItemId){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("\u9879\u76ee\u9884\u7b97\u9879\u5df2\u5b58\u5728\uff1a%s\u3002","BudgetControlSettingEditPlugin_3","pmgt-pmco-formplugin",new Object[0]),newProBudget.getString("name")));
                        // Writing the old value back raises propertyChanged again for this row,
                        // which re-runs this check with the old value, or returns at once if it
                        // was null.
                        this.getModel().setValue("probudgetitem",oldValue,rowIndex);
                    }
                }
            }
        }else if (StringUtils.equals("controltype",propName)){
            if (newValue == null){
                return;
            }
            // Only control type "0" enables the org field; any other value leaves its enabled
            // state as it was.
            if ("0".equals(newValue.toString())){
                this.getView().setEnable(true,new String[]{"org"});
            }
        }
    }

    /**
     * 启用成功后保存预算控制分录
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals("enable",operateKey)){
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()){
                DynamicObjectCollection ctrlEntryCol = this.getModel().getEntryEntity("budgetcontrolentry");
                // Every entry row is passed to update in one batch, whether or not it changed on
                // the form.
                SaveServiceHelper.update(ctrlEntryCol.toArray(new DynamicObject[ctrlEntryCol.size()]));
            }
        }
    }
}

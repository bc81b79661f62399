/*
 * Keeps a tree entry on a bill form that maps a project's budget items to cost items. When data
 * loads or the project changes, getProBudgetItem rebuilds the costsplitdetails entry from the
 * project's budget records. It makes one row for each standard cost item of a leaf budget, and one
 * row for each parent budget or leaf budget without cost items. On load it also merges back the
 * rows already on the bill. Field events fill a changed row's parent budget name, tree parent id
 * and cost dimension from nearby rows, while F7 filters keep each budget and cost-item pair unique
 * across rows. Each row's issave and isleaf flags set its background colour, and the isprojectadd
 * flag blocks deletion of generated rows.
 */
package kd.pmgt.pmco.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmco.formplugin.base.AbstractPmcoBillPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * The form registers itself as the before-F7 listener, so beforeF7Select handles lookups for every
 * field hooked up in registerListener. The selectPro callback from the project lookup arrives in
 * closedCallBack.
 */
public class CostItemMappingBillPlugin extends AbstractPmcoBillPlugin implements BeforeF7SelectListener {
    /**
     * Key of the entry row id. Cost-item rows and leaf rows get a fresh ORM long id, while
     * parent-budget rows reuse the budget's primary key so child rows can point to them through
     * pid.
     */
    public static final String ID = "id";
    /**
     * getProBudgetItem sets this row flag to true on each row it generates from the project's
     * budgets. beforeDoOperation refuses to delete selected rows that carry it.
     */
    public static final String IS_PROJECT_ADD = "isprojectadd";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 项目F7选择后回调赋值
        BasedataEdit project = this.getView().getControl("project");
        // getControl can return null, so a missing control is skipped and no listener is added for
        // it.
        if (project != null) {
            project.addBeforeF7SelectListener(this);
        }
        // 为项目预算设置过滤条件
        BasedataEdit proBudget = this.getView().getControl("probudget");
        if (proBudget != null) {
            proBudget.addBeforeF7SelectListener(this);
        }
        // 为成本维度设置过滤条件
        BasedataEdit costDimension = this.getView().getControl("costdimension");
        if (costDimension != null) {
            costDimension.addBeforeF7SelectListener(this);
        }
        // 为成本项设置过滤条件
        BasedataEdit costItem = this.getView().getControl("costitem");
        if (costItem != null) {
            costItem.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 数据加载后带出项目预算项明细
     *
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // true makes getProBudgetItem keep the rows already on the bill and append them after the
        // rows regenerated from the project's budgets, so saved mappings survive the rebuild.
        getProBudgetItem(true);
        setCostEntryBackground();// 根据保存状态设置背景
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        DynamicObjectCollection costSplitDetails = this.getModel().getEntryEntity("costsplitdetails");
        // The current row is found by index, so the probudget and costitem filters below can skip
        // it when they scan the other rows for pairs already in use.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("costsplitdetails");
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("costsplitdetails", entryCurrentRowIndex);
        String name = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        switch (name) {
            case "project":
                //设置项目F7选择后赋值
                param.setCloseCallBack(new CloseCallBack(this, "selectPro"));
                break;
            case "probudget":
                // 项目预算设置过滤条件
                Object projectObj = this.getModel().getValue("project");
                if (projectObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "CostItemMappingBillPlugin_6", "pmgt-pmco-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                DynamicObject project = (DynamicObject) projectObj;
                // Limits the list to leaf budgets of the selected project.
                QFilter qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
                qFilter.and("leaf", "=", true);

                // 选中了成本项的才需过滤已选择过的预算项
                DynamicObject curCostItem = rowEntity.getDynamicObject("costitem");
                if (curCostItem != null) {
                    // Collects the budgets that other rows already pair with the current row's
                    // cost item. Example: row 0 holds budget 100 with cost item 7 and the current
                    // row 1 holds cost item 7, so budget 100 is left out of row 1's list.
                    Set<Long> selectProBudgets = new HashSet<>();
                    long curCostItemId = Long.parseLong(curCostItem.getPkValue().toString());
                    for (int i = 0; i < costSplitDetails.size(); i++) {
                        DynamicObject entity = costSplitDetails.get(i);
                        if (entity.getDynamicObject("costitem") != null) {
                            DynamicObject costItem = entity.getDynamicObject("costitem");
                            if (i != entryCurrentRowIndex && Long.parseLong(costItem.getPkValue().toString()) == curCostItemId) {
                                DynamicObject proBudget = entity.getDynamicObject("probudget");
                                if (proBudget != null) {
                                    selectProBudgets.add(Long.parseLong(proBudget.getPkValue().toString()));
                                }
                            }
                        }
                    }
                    //已选择的不能再选，只能选新的。
                    if (selectProBudgets.size() > 0) {
                        qFilter.and("id", "not in", selectProBudgets);
                    }
                }
                param.getListFilterParameter().getQFilters().add(qFilter);
                break;
            case "costdimension":
                // 成本维度设置过滤条件
                Object orgObj = this.getModel().getValue("org");
                // An org must be chosen before the lookup opens, although the filter below is
                // built from the user's permitted organizations and not from this value.
                if (orgObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择业务组织。", "CostItemMappingBillPlugin_7", "pmgt-pmco-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                //获取当前登陆用户
                long currUserId = RequestContext.get().getCurrUserId();
                // Organizations on which the current user holds the given permission item for
                // pmbs_cost_dimension. The list feeds the org-isolation base data filter, which
                // also admits records with no org.
                List<Long> allPermOrgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(currUserId), "pmbs", "pmbs_cost_dimension", "47150e89000000ac");
                // 使用开启了该组织隔离设置的基础资料 过滤 当前组织内的基础资料,组织可以为空
                QFilter costDimensionFilter = BaseDataServiceHelper.getBaseDataFilter("pmbs_cost_dimension", allPermOrgList, true);
                param.getListFilterParameter().getQFilters().add(costDimensionFilter);
                break;
            // 成本项设置过滤条件
            case "costitem":
                // When no row is current, rowEntity is null and the lookup opens without these
                // checks or filters.
                if (rowEntity != null) {
                    DynamicObject costDimension = rowEntity.getDynamicObject("costdimension");
                    if (costDimension == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择成本维度。", "CostItemMappingBillPlugin_8", "pmgt-pmco-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    DynamicObject proBudget = rowEntity.getDynamicObject("probudget");
                    if (proBudget == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择预算项。", "CostItemMappingBillPlugin_9", "pmgt-pmco-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    long proBudgetId = Long.parseLong(proBudget.getPkValue().toString());
                    // Works like the probudget check: cost items that other rows already pair with
                    // this row's budget are hidden. Example: row 0 has budget 100 with cost item 7
                    // and the current row has budget 100, so item 7 is hidden.
                    Set<Long> selectCostItems = new HashSet<>();
                    for (int i = 0; i < costSplitDetails.size(); i++) {
                        DynamicObject entity = costSplitDetails.get(i);
                        if (entity.getDynamicObject("probudget") != null) {
                            DynamicObject curProBudget = entity.getDynamicObject("probudget");
                            if (i != entryCurrentRowIndex && Long.parseLong(curProBudget.getPkValue().toString()) == proBudgetId) {
                                DynamicObject costItem = entity.getDynamicObject("costitem");
                                if (costItem != null) {
                                    selectCostItems.add(Long.parseLong(costItem.getPkValue().toString()));
                                }
                            }
                        }
                    }
                    // Only leaf cost items of the row's chosen dimension are offered.
                    QFilter costItemFilter = new QFilter("costdimension", "=", Long.parseLong(costDimension.getPkValue().toString()));
                    if (selectCostItems.size() > 0) {
                        costItemFilter.and("id", "not in", selectCostItems);
                    }
                    costItemFilter.and("isleaf", "=", true);
                    param.getListFilterParameter().getQFilters().add(costItemFilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // A null return, as when the lookup closes without a choice, is ignored, and only the
        // first selected row is used.
        if (StringUtils.equals(actionId, "selectPro") && e.getReturnData() != null) {
            // 校验项目是否已有映射数据后赋值
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            ListSelectedRow selectedRow = returnData.get(0);
            QFilter qFilter = new QFilter("project", "=", Long.parseLong(selectedRow.getPrimaryKeyValue().toString()));
            // Any stored pmco_budgetmapcost record for this project blocks the choice. The project
            // field then stays unchanged and the user is told to edit that record.
            DynamicObject auditBill = BusinessDataServiceHelper.loadSingle("pmco_budgetmapcost", "id", new QFilter[]{qFilter});
            if (auditBill != null) {
                this.getView().showErrorNotification(ResManager.loadKDStringExt("此项目已存在与成本项的映射数据，请在已有记录上编辑。", "CostItemMappingBillPlugin_4", "pmgt-pmco-formplugin", new Object[0]));
                return;
            }
            // Setting the project fires propertyChanged, which rebuilds the entry through
            // getProBudgetItem(false).
            this.getModel().setValue("project", selectedRow.getPrimaryKeyValue());
        }
        super.closedCallBack(e);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-change check when the form closes.
        e.setCheckDataChange(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change's row index is read. The project branch ignores it, since project
        // is not an entry field.
        int rowIndex = changeSet[0].getRowIndex();
        switch (propName) {
            case "project":
                // false discards every current row and regenerates the entry only from the new
                // project's budgets.
                this.getProBudgetItem(false);
                setCostEntryBackground();// 根据保存状态设置背景
                break;
            case "probudget":
                this.setProBudgetItem(rowIndex);
                setCostEntryBackground();// 根据保存状态设置背景
                break;
            case "costdimension":
                // The cost item is cleared in model init mode, so the reset does not raise another
                // property change that would run the costitem branch with an empty value.
                getModel().beginInit();
                this.getModel().setValue("costitem", null, rowIndex);
                this.getView().updateView("costitem", rowIndex);
                getModel().endInit();
                // The new dimension is then copied to other leaf rows that still have none.
                this.autoSetBlankLine(rowIndex);
                setCostEntryBackground();// 根据保存状态设置背景
                break;
            case "costitem":
                this.setRowEntity(rowIndex);
                setCostEntryBackground();// 根据保存状态设置背景
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            // The loop stops at the first protected row. One such row cancels the whole deletion,
            // including any unprotected rows selected with it.
            for (int selectRow : ((EntryGrid) this.getControl("costsplitdetails")).getSelectRows()) {// 选中行
                DynamicObject rowEntity = getModel().getEntryRowEntity("costsplitdetails", selectRow);
                // Every selected row is checked. Rows generated from the standard budget
                // (isprojectadd) cannot be deleted, only rows the user added.
                if (rowEntity != null && rowEntity.getBoolean(IS_PROJECT_ADD)) {
                    getView().showTipNotification(ResManager.loadKDString("标准预算项映射的成本项信息不可删除。", "CostItemMappingBillPlugin_10", "pmgt-pmco-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
            }
        } else if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // 保存时明细标记为已保存
            getModel().getEntryEntity("costsplitdetails").forEach(row -> row.set("issave", true));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("newentry".equals(operateKey)) {
            //新增行成本维度带自上一行
            int rowCount = getModel().getEntryRowCount("costsplitdetails");
            if (rowCount > 1) {
                DynamicObject rowEntity = getModel().getEntryRowEntity("costsplitdetails", rowCount - 2);
                if (rowEntity != null && rowEntity.getDynamicObject("costdimension") != null) {
                    // This setValue also runs the costdimension branch of propertyChanged, which
                    // clears the new row's cost item and fills other empty leaf rows.
                    getModel().setValue("costdimension", rowEntity.getDynamicObject("costdimension"), rowCount - 1);
                }
            }
        } else {
            OperationResult operationResult = e.getOperationResult();
            if (operationResult != null && operationResult.isSuccess() && ("save".equals(operateKey) || "submit".equals(operateKey))) {
                // A successful save or submit reloads the bill so the entry shows the stored
                // state.
                getView().invokeOperation("refresh");
            }
        }
        // 根据保存状态设置背景
        setCostEntryBackground();
    }

    /**
     * 成本项明细设置值
     *
     * @param rowIndex 当前行号
     */
    private void setRowEntity(int rowIndex) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("costsplitdetails", rowIndex);
        DynamicObject proBudget = rowEntity.getDynamicObject("probudget");
        DynamicObject costDimension = rowEntity.getDynamicObject("costdimension");
        // Row 0 is left untouched: it has no previous row to inherit from, and its pid, isleaf and
        // cache refresh are skipped too.
        if (rowIndex > 0) {
            DynamicObject preRowEntity = this.getModel().getEntryRowEntity("costsplitdetails", rowIndex - 1);
            // A row whose cost item is chosen before its budget inherits the previous row's budget
            // and parent budget name. Consecutive rows of one budget can then be filled by picking
            // only cost items.
            if (proBudget == null) {
                DynamicObject preProBudget = preRowEntity.getDynamicObject("probudget");
                if (preProBudget != null) {
                    rowEntity.set("probudget", preProBudget);
                    rowEntity.set("parentbudget", preRowEntity.getString("parentbudget"));
                }
            }
            if (costDimension == null) {
                DynamicObject preCostDimension = preRowEntity.getDynamicObject("costdimension");
                if (preCostDimension != null) {
                    rowEntity.set("costdimension", preCostDimension);
                }
            }
            DynamicObject curProBudget = rowEntity.getDynamicObject("probudget");
            // pid becomes the budget's parent id, which equals the id of that parent budget's row,
            // so the row sits under it in the tree. This step needs a budget on the row after the
            // inheritance above.
            rowEntity.set("pid", curProBudget.getLong("parent"));
            rowEntity.set("isleaf", true);
            DynamicObjectCollection details = this.getModel().getEntryEntity("costsplitdetails");
            // 把修改写回缓存
            this.getModel().updateEntryCache(details);
            this.getView().updateView("costsplitdetails");
        }
    }

    // 项目预算项赋值
    private void setProBudgetItem(int rowIndex) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("costsplitdetails", rowIndex);
        DynamicObject proBudget = rowEntity.getDynamicObject("probudget");
        if (proBudget != null) {
            DynamicObject costDimension = rowEntity.getDynamicObject("costdimension");
            // Only a missing dimension is taken from the row above, and only when the row is not
            // the first.
            if (costDimension == null && rowIndex > 0) {
                DynamicObject preRowEntity = this.getModel().getEntryRowEntity("costsplitdetails", rowIndex - 1);
                DynamicObject preCostDimension = preRowEntity.getDynamicObject("costdimension");
                if (preCostDimension != null) {
                    rowEntity.set("costdimension", preCostDimension);
                }
            }
            // A parent id of 0 is treated as no parent, which leaves parentbudget null.
            long parentId = proBudget.getLong("parent");
            String parentTitle = null;
            if (parentId != 0) {
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, "pmas_projectbudget", "name");
                parentTitle = parent.getString("name");
            }
            rowEntity.set("parentbudget", parentTitle);
            rowEntity.set("pid", parentId);
            rowEntity.set("isleaf", true);
        }
        // The cache and view are refreshed even when the budget was cleared, so the grid shows the
        // row as it now stands.
        DynamicObjectCollection details = this.getModel().getEntryEntity("costsplitdetails");
        // 把修改写回缓存
        this.getModel().updateEntryCache(details);
        this.getView().updateView("costsplitdetails");
    }

    // 成本维度设置空行成本维度值
    private void autoSetBlankLine(int rowIndex) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("costsplitdetails", rowIndex);
        DynamicObject costDimension = null;
        if (rowEntity != null) {
            costDimension = rowEntity.getDynamicObject("costdimension");
        }
        // Example: rows 0 and 2 are leaves without a dimension and row 1 has just been set to
        // dimension D, so rows 0 and 2 receive D. Non-leaf rows and rows that already hold a
        // dimension keep theirs.
        if (costDimension != null) {
            DynamicObjectCollection details = this.getModel().getEntryEntity("costsplitdetails");
            for (int i = 0; i < details.size(); i++) {
                DynamicObject entity = details.get(i);
                if (entity.getBoolean("isleaf")) {
                    if (i != rowIndex && entity.getDynamicObject("costdimension") == null) {
                        entity.set("costdimension", costDimension);
                    }
                }
            }
            this.getModel().updateEntryCache(details);
            this.getView().updateView("costsplitdetails");
        }
    }

    /**
     * 带出标准预算项映射成本明细
     */
    private void getProBudgetItem(boolean needMerge) {
        // With needMerge the current rows are cloned, given parent budget names and indexed, so
        // regeneration skips pairs they already hold. Without it, or on an empty entry, the old
        // rows are simply dropped.
        DynamicObjectCollection entryData = this.getModel().getEntryEntity("costsplitdetails");
        Object projectObj = this.getModel().getValue("project");
        List<Long> proBudgetIds = new ArrayList<>(16);
        Map<Long, Set<Long>> proBudgetMap = new HashMap<>(16);
        DynamicObjectCollection cloneEntry = null;
        if (needMerge && entryData.size() > 0) {
            cloneEntry = (DynamicObjectCollection) entryData.clone();
            this.setParentBudget(cloneEntry);
            // Budgets used by any existing row. A parent or cost-item-less budget found in this
            // list gets no generated row.
            proBudgetIds = entryData.stream().filter(o1 -> (o1.getDynamicObject("probudget")) != null)
                    .map(o1 -> Long.parseLong(o1.getDynamicObject("probudget").getPkValue().toString()))
                    .collect(Collectors.toList());
            // 存储已配置过的预算项与成本项,生成数据时过滤
            for (DynamicObject entry : entryData) {
                DynamicObject proBudget = entry.getDynamicObject("probudget");
                DynamicObject costItem = entry.getDynamicObject("costitem");
                if (proBudget != null && costItem != null) {
                    long proBudgetId = Long.parseLong(proBudget.getPkValue().toString());
                    // Groups cost item ids by budget id. Example: rows (100, 7) and (100, 9) give
                    // 100 → {7, 9}.
                    Set<Long> costItems = proBudgetMap.get(proBudgetId);
                    if (costItems == null) {
                        costItems = new HashSet<>(16);
                    }
                    costItems.add(Long.parseLong(costItem.getPkValue().toString()));
                    proBudgetMap.put(proBudgetId, costItems);
                }
            }
        }
        // The entry is rebuilt from scratch, and the code relies on cloneEntry to bring the old
        // rows back after this clear.
        entryData.clear();
        // With no project the entry is left empty, even when merging, because the clone is never
        // appended on this path.
        if (projectObj == null) {
            this.getModel().updateEntryCache(entryData);
            this.getView().updateView("costsplitdetails");
            return;
        }
        DynamicObject project = (DynamicObject) projectObj;
        QFilter qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
        // Loads every budget of the selected project.
        DynamicObject[] proBudgetItems = BusinessDataServiceHelper.load("pmas_projectbudget",
                String.join(",", "name", "parent", "budgetitem", "leaf"),
                new QFilter[]{qFilter});
        if (proBudgetItems.length > 0) {
            ORM orm = ORM.create();
            DynamicObjectType dt = entryData.getDynamicObjectType();
            for (DynamicObject proBudgetItem : proBudgetItems) {
                // The project query fetched only a few fields, so each budget is reloaded in full,
                // one query per budget, before its parent and standard item are read.
                proBudgetItem = BusinessDataServiceHelper.loadSingle(proBudgetItem.getPkValue(), "pmas_projectbudget");
                if (proBudgetItem != null) {
                    // 读取父级预算名称
                    long parentId = proBudgetItem.getLong("parent");
                    String parentTitle = null;
                    if (parentId != 0) {
                        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, "pmas_projectbudget", "name");
                        parentTitle = parent.getString("name");
                    }
                    // 获取成本项
                    DynamicObjectCollection costItems = null;
                    DynamicObject budgetItem = proBudgetItem.getDynamicObject("budgetitem");
                    if (budgetItem != null) {
                        budgetItem = BusinessDataServiceHelper.loadSingle(budgetItem.getPkValue(), "pmbs_budgetitem");
                        // Cost items come from the standard budget item linked to this budget. A
                        // budget with no linked item or an empty list falls into the single-row
                        // branch below.
                        costItems = budgetItem.getDynamicObjectCollection("costitem");
                    }
                    long proBudgetId = Long.parseLong(proBudgetItem.getPkValue().toString());
                    //若没有对应的成本项或是父节点，则生成单据体一行
                    if (proBudgetItem.getBoolean("leaf") && budgetItem != null && costItems != null && costItems.size() != 0) {
                        // 叶子节点
                        for (DynamicObject costItem : costItems) {
                            // 基础资料获取实体的真实ID
                            long costItemId = Long.parseLong(costItem.getDynamicObject("fbasedataid").getPkValue().toString());
                            // Example: budget 100 is a leaf whose standard item lists cost items 7
                            // and 8, and an existing row holds (100, 7). Only a row for 8 is
                            // generated here and the (100, 7) row comes back from the clone, so no
                            // pair appears twice.
                            if (!proBudgetMap.isEmpty()) {
                                Set<Long> costItemIds = proBudgetMap.get(proBudgetId);
                                if (costItemIds != null && costItemIds.contains(costItemId)) {
                                    continue;
                                }
                            }
                            costItem = BusinessDataServiceHelper.loadSingle(costItemId, "pmbs_costitem");
                            DynamicObject newTreeEntryData = new DynamicObject(dt);
                            // Each generated cost-item row gets a fresh id, hangs under the parent
                            // budget's row through pid, takes its dimension from the cost item
                            // record and starts as unsaved.
                            newTreeEntryData.set(ID, orm.genLongId(dt));
                            newTreeEntryData.set("pid", parentId);
                            newTreeEntryData.set("probudget", proBudgetItem);
                            newTreeEntryData.set("parentbudget", parentTitle);
                            newTreeEntryData.set("costdimension", costItem.getDynamicObject("costdimension"));
                            newTreeEntryData.set("costitem", costItem);
                            newTreeEntryData.set("isleaf", proBudgetItem.getBoolean("leaf"));
                            newTreeEntryData.set("issave", false);
                            newTreeEntryData.set(IS_PROJECT_ADD, true);
                            entryData.add(newTreeEntryData);
                        }
                    } else {
                        // 非叶子节点或者没有配成本项的预算数据
                        if (proBudgetIds.size() <= 0 || !proBudgetIds.contains(proBudgetId)) {
                            DynamicObject newTreeEntryData = new DynamicObject(dt);
                            if (!proBudgetItem.getBoolean("leaf")) {
                                // A parent budget's row takes the budget's own primary key as its
                                // id, which is the value its child rows carry in pid. This is what
                                // builds the tree.
                                newTreeEntryData.set(ID, proBudgetItem.getPkValue());
                            } else {
                                newTreeEntryData.set(ID, orm.genLongId(dt));
                            }
                            newTreeEntryData.set("probudget", proBudgetItem);
                            newTreeEntryData.set("parentbudget", parentTitle);
                            newTreeEntryData.set("pid", parentId);
                            newTreeEntryData.set("isleaf", proBudgetItem.getBoolean("leaf"));
                            if (!proBudgetItem.getBoolean("leaf")) {
                                // 非叶子节点标记为未保存
                                newTreeEntryData.set("issave", false);
                            }
                            newTreeEntryData.set(IS_PROJECT_ADD, true);
                            entryData.add(newTreeEntryData);
                        }
                    }
                }
            }
            // Existing rows are appended after the generated ones.
            if ((cloneEntry != null) && cloneEntry.size() > 0) {
                entryData.addAll(cloneEntry);
            }
            this.getModel().updateEntryCache(entryData);
            TreeEntryGrid treeEntryGrid = this.getView().getControl("costsplitdetails");
            // The tree is shown expanded after a rebuild.
            treeEntryGrid.setCollapse(false);
        } else {
            // 若无预算项则直接显示原有明细
            if ((cloneEntry != null) && cloneEntry.size() > 0) {
                entryData.addAll(cloneEntry);
            }
            this.getModel().updateEntryCache(entryData);
        }
        this.getView().updateView("costsplitdetails");
    }

    /**
     * 设置父级预算项名称
     *
     * @param entry 项目预算项列表
     */
    private void setParentBudget(DynamicObjectCollection entry) {
        // Reloads each row's budget to read its parent and writes the parent's name into
        // parentbudget. Rows without a budget, and rows whose budget has parent 0, keep their
        // current value.
        for (DynamicObject item : entry) {
            DynamicObject proBudget = item.getDynamicObject("probudget");
            if (proBudget == null) {
                continue;
            }
            proBudget = BusinessDataServiceHelper.loadSingle(proBudget.getPkValue(), "pmas_projectbudget");
            long parentId = proBudget.getLong("parent");
            if (parentId != 0) {
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, "pmas_projectbudget", "name");
                item.set("parentbudget", parent.getString("name"));
            }
        }
    }

    /**
     * 设置单据体背景
     */
    private void setCostEntryBackground() {
        // Only leaf rows not yet saved get #f6f7f9. Saved rows and all non-leaf rows get #ffffff,
        // so each call resets the colour of every row.
        DynamicObjectCollection costSplitDetails = this.getModel().getEntryEntity("costsplitdetails");
        EntryGrid entryGrid = this.getControl("costsplitdetails");
        for (int i = 0; i < costSplitDetails.size(); i++) {
            DynamicObject costSplitDetail = costSplitDetails.get(i);
            boolean isSave = costSplitDetail.getBoolean("issave");
            boolean isLeaf = costSplitDetail.getBoolean("isleaf");
            if (!isSave && isLeaf) {
                entryGrid.setRowBackcolor("#f6f7f9", new int[]{i});
            } else {
                entryGrid.setRowBackcolor("#ffffff", new int[]{i});
            }
        }
    }
}

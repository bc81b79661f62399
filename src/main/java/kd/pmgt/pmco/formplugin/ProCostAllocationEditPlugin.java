/*
 * Drives an edit form that allocates project cost across detail rows and their source sub-entries.
 * It narrows the cost item lookup and refills the detail entries when the project, cost dimension
 * or period changes. It also checks split amounts on source rows. A change that would wipe
 * existing entries asks for a confirm first: keepOldValue stores the prior values in the page
 * cache, and confirmCallBack either restores them through takeOldValues(true) or drops them and
 * then fetches data or clears the entries. Fetching, totals, row colouring and opening source
 * documents are done by ProCostAllocationHelper.
 */
package kd.pmgt.pmco.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.CostItemHelper;
import kd.pmgt.pmco.business.helper.ProCostAllocationHelper;
import kd.pmgt.pmco.formplugin.base.AbstractPmcoBillPlugin;

import org.apache.commons.lang3.StringUtils;

public class ProCostAllocationEditPlugin extends AbstractPmcoBillPlugin implements BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * Used as both an operation key and a confirm callback id.
     */
    public static final String AUTO_GET_DATA = "autogetdata";
    /**
     * Callback id of the project-change confirm; OK clears the cost dimension and every detail and
     * source entry.
     */
    public static final String CHANGE_PROJECT = "changeproject";
    /** Page cache key of the fields whose old values a pending confirm keeps, comma separated. */
    private static final String OLD_VALUES = "oldvalues";

    /**
     * Each control may be absent from the layout, so a listener is added only when getControl
     * returns one: an F7 hook on costitem and a hyperlink hook on the costsourceentity grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final BasedataEdit costItem = this.getView().getControl("costitem");
        if (costItem != null) {
            costItem.addBeforeF7SelectListener(this);
        }

        EntryGrid costSourceEntityGrid = this.getView().getControl("costsourceentity");
        if (costSourceEntityGrid != null) {
            costSourceEntityGrid.addHyperClickListener(this);
        }
    }

    /**
     * Reapplies the helper's colouring after every data bind, matching what beforeDoOperation does
     * after operations.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProCostAllocationHelper.loadColorPaint(getView());
    }

    /**
     * Only the costitem lookup is narrowed. When project, the current row's budget and the cost
     * dimension are all set and the helper returns at least one id, the list is limited to those
     * ids. In every other case it falls back to items of the chosen cost dimension, or adds no
     * filter when no dimension is set.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();

        if (StringUtils.equals(key, "costitem")) {
            // The budget comes from the currently selected procostalldetail row, so the offered
            // items change with the row being edited.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("procostalldetail");

            DynamicObject proBudget = (DynamicObject) this.getModel().getValue("probudget", entryCurrentRowIndex);
            DynamicObject pro = (DynamicObject) this.getModel().getValue("project");
            if ((pro != null) && (proBudget != null)) {
                // Primary keys go through toString and Long.parseLong to get the long ids the
                // helper takes.
                long projectBudgetId = Long.parseLong(proBudget.getPkValue().toString());

                DynamicObject costDimension = (DynamicObject) this.getModel().getValue("costdimension");

                if (costDimension != null) {
                    Set<Long> costItems = CostItemHelper.getCostItemsByProBudget(projectBudgetId, Long.parseLong(pro.getPkValue().toString()), Long.parseLong(costDimension.getPkValue().toString()));
                    // An empty set does not hide all items: control falls through to the
                    // dimension-only filter below.
                    if (costItems.size() > 0) {
                        qFilterList.add(new QFilter("id", "in", costItems));
                        return;
                    }
                }
            }

            // 根据成本维度过滤成本项
            DynamicObject costDimension = (DynamicObject) this.getModel().getValue("costdimension");
            if (costDimension != null) {
                qFilterList.add(new QFilter("costdimension", "=", costDimension.getPkValue()));
            }
        }
    }

    /**
     * Only the first ChangeData of the change set is read, so on a batch change only the first
     * row's index and values are used.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();

        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();

        // Parent row of a changed sub-entry row; sumToParentEntry uses it to roll split amounts
        // into the matching detail row.
        int parentRowIndex = changeData.getParentRowIndex();

        DynamicObject project;

        // Header values read here are already the new ones, so the costdimension and period cases
        // see the value just chosen.
        Object projectObj = this.getModel().getValue("project");
        Object costDimensionObj = this.getModel().getValue("costdimension");

        // The detail row count decides whether a confirm is needed; with zero rows nothing can be
        // lost and the fetch runs at once.
        int entryEntitySize = this.getModel().getEntryEntity("procostalldetail").size();
        switch (propName) {
            case "project":
                // The project, name and currency are all stored before anything is set, so Cancel
                // can also undo the name and currency this case may overwrite below.
                OrmLocaleValue billName = (OrmLocaleValue) this.getModel().getValue("billname");
                keepOldValue("project", oldValue);
                keepOldValue("billname", billName.getLocaleValue());
                keepOldValue("curreney", this.getModel().getValue("curreney"));
                if (newValue != null) {
                    project = (DynamicObject) newValue;
                    // Only an empty name gets a generated one; a name the user already typed is
                    // kept.
                    if (StringUtils.isEmpty(billName.getLocaleValue())) {
                        getModel().setValue("billname",ProCostAllocationHelper.createPlanName(project, getView()));
                    }
                    // The currency comes from the pmas_pro_approval record whose pro is the new
                    // project; when no record exists the currency stays unchanged.
                    QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
                    DynamicObject proApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{proFilter});
                    if (proApproval != null) {
                        this.getModel().setValue("curreney",proApproval.get("currencyfield"));
                    }
                }

                // Shown even when the new project is null, and before the user answers the name
                // and currency are already changed; Cancel puts the old project, name and currency
                // back and keeps the existing entries.
                this.getView().showConfirm(ResManager.loadKDString("更换项目将清空现有数据，请确定继续？", "ProCostAllocationEditPlugin_12", "pmgt-pmco-formplugin",new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Wait, new ConfirmCallBackListener(CHANGE_PROJECT, this));


                break;
            // Without both project and dimension nothing is fetched and no old value is kept, so
            // the change simply stands.
            case "costdimension":
                if (projectObj == null) {
                    return;
                }
                if (costDimensionObj == null) {
                    return;
                }
                if (entryEntitySize > 0) {
                    // The old dimension is kept only when a confirm follows; that confirm shares
                    // the AUTO_GET_DATA callback, so OK leads to autoFetch.
                    keepOldValue("costdimension", oldValue);
                    this.getView().showConfirm(ResManager.loadKDString("更换成本维度将清空现有数据，请确定继续？", "ProCostAllocationEditPlugin_10", "pmgt-pmco-formplugin",new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Wait, new ConfirmCallBackListener(AUTO_GET_DATA, this));
                } else {
                    ProCostAllocationHelper.autoFetch(getView());
                }
                break;
            // Follows the same rules as costdimension, keeping the old period only when rows
            // exist.
            case "period":
                if (projectObj == null) {
                    return;
                }
                if (costDimensionObj == null) {
                    return;
                }
                if (entryEntitySize > 0) {
                    keepOldValue("period", oldValue);
                    this.getView().showConfirm(ResManager.loadKDString("更换期间将清空现有数据，请确定继续？", "ProCostAllocationEditPlugin_11", "pmgt-pmco-formplugin",new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Wait, new ConfirmCallBackListener(AUTO_GET_DATA, this));
                } else {
                    ProCostAllocationHelper.autoFetch(getView());
                }
                break;
            case "sourcesplitcost":
                // Remaining amount of the same source row after the split changed; any value below
                // zero, for example -0.01, puts the old split back and skips the parent sum.
                BigDecimal sourceRemindCost = (BigDecimal) this.getModel().getValue("sourceremindcost", rowIndex);
                if (sourceRemindCost.compareTo(BigDecimal.ZERO) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("剩余金额不能为负数。", "ProCostAllocationEditPlugin_0", "pmgt-pmco-formplugin", new Object[0]));
                    this.getModel().setValue("sourcesplitcost", oldValue, rowIndex);
                    return;
                }

                // Rolls this row's split into its parent detail row only after the remaining
                // amount passed the check.
                ProCostAllocationHelper.sumToParentEntry(parentRowIndex, getView());
                break;
            case "costamount":
                // Any change to a detail amount recomputes the header total.
                ProCostAllocationHelper.calculateTotalCostAmt(getView());
                break;
            default:
                break;
        }
    }

    /**
     * Only autogetdata is checked. A missing project or dimension cancels it with a tip and
     * returns before colouring. When rows exist it is cancelled and the confirm decides instead;
     * with no rows autoFetch runs at once and the operation goes on. Every other operation only
     * gets the colouring at the end.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if (AUTO_GET_DATA.equals(key)) {
            Object projectObj = this.getModel().getValue("project");
            if (projectObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "ProCostAllocationEditPlugin_3", "pmgt-pmco-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Object costDimensionObj = this.getModel().getValue("costdimension");
            if (costDimensionObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择成本维度。", "ProCostAllocationEditPlugin_4", "pmgt-pmco-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            int entryEntitySize = this.getModel().getEntryEntity("procostalldetail").size();
            if (entryEntitySize > 0) {
                // No value is kept before this confirm, so Cancel here only leaves the existing
                // entries in place.
                args.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("自动取数将清空现有数据，请确定继续？", "ProCostAllocationEditPlugin_13", "pmgt-pmco-formplugin",new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Wait, new ConfirmCallBackListener(AUTO_GET_DATA, this));
            } else {
                ProCostAllocationHelper.autoFetch(getView());
            }
        }
        ProCostAllocationHelper.loadColorPaint(getView());

    }

    /**
     * Kept values are taken on every confirm closed on this form, whatever its callback id. Cancel
     * restores them; otherwise they are dropped before the callback's own work runs.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Any result other than Cancel counts as confirmation; Cancel puts the changed fields back.
        if (result.getValue() == MessageBoxResult.Cancel.getValue()) {
            takeOldValues(true);
            return;
        }
        takeOldValues(false);

        if (AUTO_GET_DATA.equals(callBackId)) {
            ProCostAllocationHelper.autoFetch(getView());
        } else if (CHANGE_PROJECT.equals(callBackId)) {
            // Clears the cost dimension first, then every detail row's costsourceentity rows, then
            // the detail rows themselves.
            getModel().setValue("costdimension", null);


            // 获取分录1的数据
            DynamicObjectCollection proCostAllDetailEntries = getModel().getDataEntity(true).getDynamicObjectCollection("procostalldetail");

            // 遍历分录1的数据
            for (DynamicObject proCostAllDetail : proCostAllDetailEntries) {
                // 获取分录2的数据
                DynamicObjectCollection sourceEntry = proCostAllDetail.getDynamicObjectCollection("costsourceentity");

                // 清除分录2的数据
                sourceEntry.clear();
            }

            // 清除分录1的数据
            proCostAllDetailEntries.clear();
            // Recomputes the total after clearing so the header total reflects the emptied
            // entries.
            ProCostAllocationHelper.calculateTotalCostAmt(getView());

            // 更新视图
            getView().updateView("procostalldetail");
            getView().updateView("costsourceentity");
        }

    }

    /**
     * Keeps a field's value from before a change that asks for a confirm.
     */
    private void keepOldValue(String key, Object value) {
        // Each key is appended to a comma list, with its value stored under OLD_VALUES plus the
        // key. A DynamicObject is stored as its pk string and other values are cast to String. For
        // example, project then billname gives the list "project,billname" plus one entry for each
        // of the two keys.
        String keys = getPageCache().get(OLD_VALUES);
        getPageCache().put(OLD_VALUES, keys == null ? key : keys + "," + key);
        getPageCache().put(OLD_VALUES + key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue().toString() : (String) value);
    }

    /**
     * Drops the kept values; with restore, first puts them back without raising propertyChanged.
     */
    private void takeOldValues(boolean restore) {
        String keys = getPageCache().get(OLD_VALUES);
        // The list is removed before any restore, so a later confirm finds nothing left to
        // restore.
        getPageCache().remove(OLD_VALUES);
        if (keys == null || !restore) {
            return;
        }
        // Inside beginInit/endInit the stored strings, which are pk strings for basedata fields,
        // are set back field by field. Each field's view is refreshed so the restored value shows.
        getModel().beginInit();
        for (String key : keys.split(",")) {
            getModel().setValue(key, getPageCache().get(OLD_VALUES + key));
            getView().updateView(key);
        }
        getModel().endInit();
    }

    public void hyperLinkClick(HyperLinkClickEvent event) {
        String name = event.getFieldName();
        int rowIndex = event.getRowIndex();
        // Only the sourcenumber column acts as a link; the helper opens the related view for the
        // clicked row index.
        if (StringUtils.equals(name, "sourcenumber")) {
            ProCostAllocationHelper.openOtherView(rowIndex, getView());
        }
    }
}

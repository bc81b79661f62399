package kd.pmgt.pmco.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.CostItemHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.OpenPageUtils;

/**
 * 项目成本分摊帮助类: the detail entry procostalldetail holds a row per expense budget of the
 * project, its sub entry costsourceentity the audited perform entries of that budget (the cost
 * sources) that the cost dimension has not yet allocated in audited bills.
 */
public class ProCostAllocationHelper {

    private static final String ENTRY = "procostalldetail";
    private static final String SUB_ENTRY = "costsourceentity";

    /**
     * Rows still waiting for a cost item are shaded, the others white. Colours go by row index, so
     * this runs again after every rebuild.
     */
    public static void loadColorPaint(IFormView view) {
        EntryGrid grid = view.getControl(ENTRY);
        if (grid == null) {
            return;
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            // Row i of the grid is painted from row i of the entry, so any reorder or rebuild must
            // be followed by this call.
            grid.setRowBackcolor(rows.get(i).getDynamicObject("costitem") == null ? "#f6f7f9" : "#ffffff", new int[]{i});
        }
    }

    /**
     * Project name, then the period's name when there is one, then the suffix.
     */
    public static String createPlanName(DynamicObject project, IFormView view) {
        DynamicObject period = (DynamicObject) view.getModel().getValue("period");
        return project.getString("name") + (period == null ? "" : period.getString("name"))
                + ResManager.loadKDString("成本分摊方案", "ProCostAllocationHelper_0", "pmgt-pmco-business", new Object[0]);
    }

    /**
     * Rebuilds the rows from the project's expense budgets: each audited perform entry of the
     * period (any period when none is set), not itself an allocation, becomes a source with what
     * is left after the dimension's audited allocations; budgets left with no source get no row.
     */
    public static void autoFetch(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject project = (DynamicObject) model.getValue("project");
        DynamicObject dimension = (DynamicObject) model.getValue("costdimension");
        DynamicObject period = (DynamicObject) model.getValue("period");
        // Project and cost dimension must both be set by the caller; a null one throws here. The
        // key is parsed through its text so any numeric key type works.
        long projectId = Long.parseLong(project.getPkValue().toString());
        long dimensionId = Long.parseLong(dimension.getPkValue().toString());
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        // Old rows and their sources are dropped before the fetch, so a repeated fetch never
        // doubles rows.
        rows.clear();

        QFilter filter = new QFilter("project", QCP.equals, projectId);
        filter.and(new QFilter("sourcetype", QCP.equals, BudgetSourceTypeEnum.OUT.getValue()));
        filter.and(new QFilter("performentry.billstatus", QCP.equals, StatusEnum.CHECKED.getValue()));
        // The status filter picks budgets that have at least one audited perform entry, and the
        // entries are checked one by one again below.
        DynamicObject[] budgets = BusinessDataServiceHelper.load("pmas_projectbudget", "id, name, performentry.billid, "
                + "performentry.billno, performentry.billname, performentry.billamt, performentry.billstatus, "
                + "performentry.billtype, performentry.period", new QFilter[]{filter});
        // Allocated amounts are loaded once for all budgets and keyed by perform entry id.
        Map<Long, BigDecimal> allocatedMap = getAllocatedAmt(model, projectId, dimensionId);
        for (DynamicObject budget : budgets) {
            // The row is built detached and added only after it has a source, so budgets without
            // sources leave no trace in the entry.
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            DynamicObjectCollection sources = row.getDynamicObjectCollection(SUB_ENTRY);
            BigDecimal costAmt = BigDecimal.ZERO;
            for (DynamicObject perform : budget.getDynamicObjectCollection("performentry")) {
                // Entries are skipped when they are not audited, when they are outside the chosen
                // period, or when they come from an allocation bill, so no allocation becomes a
                // source of another.
                if (!StatusEnum.CHECKED.getValue().equals(perform.getString("billstatus"))
                        || (period != null && perform.getLong("period") != period.getLong("id"))
                        || "pmco_procostallocation".equals(String.valueOf(perform.get("billtype_id")))) {
                    continue;
                }
                long sourceId = Long.parseLong(perform.getPkValue().toString());
                BigDecimal amount = nvl(perform.getBigDecimal("billamt"));
                // Worked example: an entry of 1000 with 300 already allocated shows splited 300
                // and split 700, and the row's cost grows by 700. A missing bill amount counts as
                // zero.
                BigDecimal allocated = allocatedMap.getOrDefault(sourceId, BigDecimal.ZERO);
                // Fully allocated sources are not shown.
                if (allocated.compareTo(amount) >= 0) {
                    // Over-allocated entries, where allocated is greater than amount, are hidden
                    // as well.
                    continue;
                }
                DynamicObject source = sources.addNew();
                source.set("sourceid", sourceId);
                source.set("sourcenumber", perform.getString("billno"));
                source.set("sourcename", perform.getString("billname"));
                source.set("sourcebudget", budget);
                source.set("sourceamount", amount);
                source.set("sourcesplitedcost", allocated);
                source.set("sourcesplitcost", amount.subtract(allocated));
                source.set("sourceremindcost", BigDecimal.ZERO);
                costAmt = costAmt.add(amount.subtract(allocated));
            }
            if (sources.isEmpty()) {
                continue;
            }
            row.set("probudget", budget);
            // A budget that maps to a single cost item of the dimension gets it at once.
            Set<Long> costItems = CostItemHelper.getCostItemsByProBudget(Long.parseLong(budget.getPkValue().toString()),
                    projectId, dimensionId);
            // When zero or several cost items map to the budget, no item is set and the row stays
            // shaded.
            DynamicObject costItem = costItems.size() == 1
                    ? BusinessDataServiceHelper.loadSingle(costItems.iterator().next(), "pmbs_costitem") : null;
            // The loaded item is checked against the dimension again before it is used.
            if (costItem != null && costItem.getLong("costdimension") == dimensionId) {
                row.set("costitem", costItem);
            }
            row.set("costamount", costAmt);
            rows.add(row);
        }
        // Both grids are refreshed because the rows and their sources were built off the model.
        model.updateEntryCache(rows);
        view.updateView(ENTRY);
        view.updateView(SUB_ENTRY);
        // The total is computed and the rows painted only after every row is in place.
        calculateTotalCostAmt(view);
        loadColorPaint(view);
        if (rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("暂无关联数据。", "ProCostAllocationHelper_1", "pmgt-pmco-business", new Object[0]));
        } else {
            view.showSuccessNotification(ResManager.loadKDString("自动取数成功。", "ProCostAllocationHelper_2", "pmgt-pmco-business", new Object[0]));
        }
    }

    /**
     * What the dimension's audited allocation bills of the project (this one left out) already
     * allocated, by source id.
     */
    private static Map<Long, BigDecimal> getAllocatedAmt(IDataModel model, long projectId, long dimensionId) {
        // A new bill has no key yet, so 0 stands in for it in the filter. Leaving this bill out
        // keeps a fetch from counting the bill's own splits.
        Object billId = model.getDataEntity().getPkValue();
        QFilter filter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
        filter.and(new QFilter("project", QCP.equals, projectId));
        filter.and(new QFilter("costdimension", QCP.equals, dimensionId));
        filter.and(new QFilter("id", "!=", billId == null ? 0L : billId));
        Map<Long, BigDecimal> allocatedMap = new HashMap<>(16);
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmco_procostallocation", "procostalldetail.costsourceentity.sourceid, "
                + "procostalldetail.costsourceentity.sourcesplitcost", new QFilter[]{filter});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                for (DynamicObject source : row.getDynamicObjectCollection(SUB_ENTRY)) {
                    // Splits of the same source are summed across bills and rows, with a missing
                    // split taken as zero.
                    allocatedMap.merge(source.getLong("sourceid"), nvl(source.getBigDecimal("sourcesplitcost")), BigDecimal::add);
                }
            }
        }
        return allocatedMap;
    }

    /**
     * The detail row's cost is the sum of its sources' split costs (their remainders are the
     * metadata's formula).
     */
    public static void sumToParentEntry(int parentRowIndex, IFormView view) {
        IDataModel model = view.getModel();
        // An index with no row does nothing.
        DynamicObject parentRow = model.getEntryRowEntity(ENTRY, parentRowIndex);
        if (parentRow == null) {
            return;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject source : parentRow.getDynamicObjectCollection(SUB_ENTRY)) {
            total = total.add(nvl(source.getBigDecimal("sourcesplitcost")));
        }
        // Written only when it differs, so no needless costamount change fires.
        if (nvl(parentRow.getBigDecimal("costamount")).compareTo(total) != 0) {
            model.setValue("costamount", total, parentRowIndex);
        }
    }

    public static void calculateTotalCostAmt(IFormView view) {
        // Adds every detail row's cost into totalcostamt, with null taken as zero, and writes it
        // even when it is unchanged.
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : view.getModel().getEntryEntity(ENTRY)) {
            total = total.add(nvl(row.getBigDecimal("costamount")));
        }
        view.getModel().setValue("totalcostamt", total);
    }

    /**
     * Opens, in view, the bill of the source row's perform entry.
     */
    public static void openOtherView(int index, IFormView view) {
        // The index counts within the sub entry rows shown for the current detail row.
        DynamicObject row = view.getModel().getEntryRowEntity(SUB_ENTRY, index);
        long sourceId = row.getLong("sourceid");
        // The budget comes back with all its perform entries, so the one with the source id is
        // searched for below.
        DynamicObject projectBudget = BusinessDataServiceHelper.loadSingle("pmas_projectbudget",
                "performentry.billtype, performentry.billid", new QFilter("performentry.id", QCP.equals, sourceId).toArray());
        if (projectBudget == null) {
            return;
        }
        for (DynamicObject perform : projectBudget.getDynamicObjectCollection("performentry")) {
            // String.valueOf gives the text "null" when the entry has no bill type, which the
            // check below treats as no form.
            String formId = String.valueOf(perform.get("billtype_id"));
            long billId = perform.getLong("billid");
            // No bill to open when the perform entry names no form or bill.
            if (Long.parseLong(perform.getPkValue().toString()) == sourceId && !"null".equals(formId) && !formId.isEmpty() && billId != 0L) {
                view.showForm(OpenPageUtils.buildBillShowParam(billId, formId));
                return;
            }
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}

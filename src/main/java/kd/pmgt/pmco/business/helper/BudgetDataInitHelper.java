/*
 * Builds and totals the tree entry of a budget data initialisation bill. Parent-child links live
 * in each row's pid. addRows writes these links by depth-first recursion, and childrenByPid turns
 * them back into a map keyed by parent row id. loadDataByProject rebuilds the rows and ends by
 * calling autoSumInitAmount. collectInitAmt rolls one column up into the parent rows, and
 * autoSumInitAmount writes header totals from leaf rows only.
 */
package kd.pmgt.pmco.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 预算数据初始化帮助类: the tree entry treeentryentity holds one row per project budget
 * (pmas_projectbudget); a row's pid is the id of its parent budget's row (0 at the top).
 */
public class BudgetDataInitHelper {

    private static final String ENTRY = "treeentryentity";
    /**
     * AMT_FIELDS and TOTAL_FIELDS pair by index: entry column i is summed into header field i.
     * Both arrays must therefore keep the same length and order.
     */
    private static final String[] AMT_FIELDS = {"entryinitoccupyamt", "entryinituseamt"};
    private static final String[] TOTAL_FIELDS = {"initoccupyamt", "inituseamt"};

    /**
     * A project is refused when it has no budget, or when another stored bill already initialises
     * it. No project passes (nothing to check).
     */
    public static boolean checkProject(DynamicObject project, IFormView view) {
        if (project == null) {
            return true;
        }
        Object projectId = project.getPkValue();
        String tip = null;
        if (BusinessDataServiceHelper.load("pmas_projectbudget", "id", new QFilter[]{new QFilter("project", "=", projectId)}).length == 0) {
            tip = ResManager.loadKDString("项目【%s】没有预算数据，请重新选择。", "BudgetDataInitHelper_0", "pmgt-pmco-business", new Object[0]);
        } else {
            Object billId = view.getModel().getDataEntity().getPkValue();
            QFilter filter = new QFilter("project", "=", projectId);
            // An unsaved bill may have no key, so 0 is used instead. A saved bill excludes itself,
            // so re-checking its own project is not refused.
            filter.and(new QFilter("id", "!=", billId == null ? 0L : billId));
            if (BusinessDataServiceHelper.load("pmco_budgetdatainit", "id", new QFilter[]{filter}).length > 0) {
                tip = ResManager.loadKDString("项目【%s】已存在预算数据初始化单据，请在已有单据上编辑。", "BudgetDataInitHelper_1", "pmgt-pmco-business", new Object[0]);
            }
        }
        if (tip != null) {
            // Both tips carry one %s, which the project name fills.
            view.showTipNotification(String.format(tip, project.getString("name")));
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the tree from the project's budgets, each parent above its children, with zero
     * initial amounts.
     */
    public static void loadDataByProject(DynamicObject project, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        // Clearing first drops the previous project's rows. With no project the entry stays empty,
        // and the totals become zero.
        rows.clear();
        if (project != null) {
            DynamicObject[] budgets = BusinessDataServiceHelper.load("pmas_projectbudget", "id,name,parent",
                    new QFilter[]{new QFilter("project", "=", project.getPkValue())});
            Map<Long, List<DynamicObject>> children = new HashMap<>(16);
            Map<Long, DynamicObject> byId = new HashMap<>(16);
            for (DynamicObject budget : budgets) {
                byId.put(budget.getLong("id"), budget);
            }
            for (DynamicObject budget : budgets) {
                // A parent outside the project's budgets counts as none.
                long parentId = byId.containsKey(budget.getLong("parent")) ? budget.getLong("parent") : 0L;
                // Children are grouped by parent budget id; key 0 gathers the top-level budgets.
                children.computeIfAbsent(parentId, k -> new ArrayList<>()).add(budget);
            }
            // The walk starts at key 0, and top rows get pid 0.
            addRows(rows, children, 0L, 0L, ORM.create());
        }
        model.updateEntryCache(rows);
        view.updateView(ENTRY);
        autoSumInitAmount(view);
    }

    private static void addRows(DynamicObjectCollection rows, Map<Long, List<DynamicObject>> children, long budgetId,
                                long rowId, ORM orm) {
        DynamicObjectType type = rows.getDynamicObjectType();
        // A budget with no children ends the recursion through the empty default. Budgets whose
        // parents form a cycle are never reached from key 0 and get no row.
        for (DynamicObject budget : children.getOrDefault(budgetId, new ArrayList<>())) {
            DynamicObject row = new DynamicObject(type);
            // The row id is generated before saving so that child rows can take it as their pid.
            long id = orm.genLongId(type);
            row.set("id", id);
            row.set("pid", rowId);
            row.set("probudget", budget);
            rows.add(row);
            // Each row is added before its subtree, which places a parent above its children. For
            // example, A at top, B under A and C at top give rows A, B, C, with B's pid equal to
            // A's row id.
            addRows(rows, children, budget.getLong("id"), id, orm);
        }
    }

    /**
     * Each parent row takes the sum of its children's values of the column, from the leaves up.
     */
    public static void collectInitAmt(String field, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        Map<Long, List<DynamicObject>> children = childrenByPid(rows);
        for (DynamicObject row : rows) {
            // Starting only from top rows sums each subtree once.
            if (row.getLong("pid") == 0L) {
                collect(row, field, children);
            }
        }
        model.updateEntryCache(rows);
        view.updateView(ENTRY);
    }

    private static BigDecimal collect(DynamicObject row, String field, Map<Long, List<DynamicObject>> children) {
        List<DynamicObject> subRows = children.get(row.getLong("id"));
        // A leaf returns its own value, counting null as zero, and is not written.
        if (subRows == null) {
            BigDecimal value = row.getBigDecimal(field);
            return value == null ? BigDecimal.ZERO : value;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject subRow : subRows) {
            sum = sum.add(collect(subRow, field, children));
        }
        // A parent's own value is overwritten. For example, P with leaf C1 = 100 and C2 over
        // leaves 30 and 20 sets C2 to 50 and P to 150.
        row.set(field, sum);
        return sum;
    }

    /**
     * Header totals: the sums of the leaf rows, so parent rows are not counted twice.
     */
    public static void autoSumInitAmount(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        Map<Long, List<DynamicObject>> children = childrenByPid(rows);
        for (int i = 0; i < AMT_FIELDS.length; i++) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                BigDecimal value = row.getBigDecimal(AMT_FIELDS[i]);
                // A row is a leaf when no row has its id as pid. In the example above, the total
                // is 100 + 30 + 20 = 150, which agrees with P.
                if (!children.containsKey(row.getLong("id")) && value != null) {
                    total = total.add(value);
                }
            }
            model.setValue(TOTAL_FIELDS[i], total);
        }
    }

    private static Map<Long, List<DynamicObject>> childrenByPid(DynamicObjectCollection rows) {
        Map<Long, List<DynamicObject>> children = new HashMap<>(16);
        for (DynamicObject row : rows) {
            children.computeIfAbsent(row.getLong("pid"), k -> new ArrayList<>()).add(row);
        }
        return children;
    }
}

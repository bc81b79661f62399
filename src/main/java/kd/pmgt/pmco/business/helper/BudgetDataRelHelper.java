package kd.pmgt.pmco.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.utils.OpenPageUtils;

/**
 * 预算数据关联帮助类: entryentity holds a row per leaf budget of the project's budget data
 * initialisation (pmco_budgetdatainit) for the year; each row relates business bills of a budget
 * registration scheme (budgetregist: billentity = the bill's form id, amountfield = its amount
 * field) by bill number, with their projects (billprojectlist) and amount (amt).
 */
public class BudgetDataRelHelper {

    private static final String ENTRY = "entryentity";
    private static final String ENTRY_BILL_NO_SELECT = "entry_bill_no_select";
    private static final String BILL_NO_CLOSE_CALL_BACK = "bill_no_close_call_back";

    public static int getCurrentRow(IFormView view) {
        return view.getModel().getEntryCurrentRowIndex(ENTRY);
    }

    /**
     * Opens the multi-select list of the current row's scheme bill; the choice comes back to the
     * plugin's closedCallBack.
     */
    public static void clickBill(IFormView view, AbstractFormPlugin plugin) {
        // No scheme, or one without billentity, gives "" and nothing opens.
        String formId = getBillFormId(view.getModel(), getCurrentRow(view));
        if (formId.isEmpty()) {
            return;
        }
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, true, 2);
        // This close is identified only by the key ENTRY_BILL_NO_SELECT; keep it distinct from the
        // plugin's other callbacks.
        parameter.setCloseCallBack(new CloseCallBack(plugin, ENTRY_BILL_NO_SELECT));
        view.showForm(parameter);
    }

    /**
     * Fills the current row from the chosen bills: their numbers joined by ",", their projects and
     * the sum of their amounts. The page cache flag keeps the plugin from clearing the row while
     * it is filled.
     */
    public static void selectBill(ClosedCallBackEvent event, IFormView view) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
        // Closing the list without a choice leaves the row as it was.
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        IDataModel model = view.getModel();
        int row = getCurrentRow(view);
        DynamicObject scheme = (DynamicObject) model.getValue("budgetregist", row);
        String formId = getBillFormId(model, row);
        // Without an amount field, the bills are loaded without it and amt becomes 0.
        String amountField = scheme == null ? "" : nvl(scheme.getString("amountfield"));
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            ids.add(selectedRow.getPrimaryKeyValue());
        }
        // The bill form must have billno and project fields, since both are always loaded.
        DynamicObject[] bills = BusinessDataServiceHelper.load(formId,
                amountField.isEmpty() ? "billno,project" : "billno,project," + amountField,
                new QFilter[]{new QFilter("id", "in", ids)});
        List<String> billNos = new ArrayList<>();
        // Keeps the first-seen order and drops duplicates, so several bills of one project list it
        // once.
        Set<Long> projectIds = new LinkedHashSet<>();
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            billNos.add(bill.getString("billno"));
            // A bill without a project reads 0 and adds nothing.
            if (bill.getLong("project") != 0L) {
                projectIds.add(bill.getLong("project"));
            }
            if (!amountField.isEmpty() && bill.getBigDecimal(amountField) != null) {
                amount = amount.add(bill.getBigDecimal(amountField));
            }
        }
        // Set before the first setValue and removed in finally, so a failing setValue cannot leave
        // the flag set and keep later edits from clearing the row.
        view.getPageCache().put(BILL_NO_CLOSE_CALL_BACK, "true");
        try {
            // Numbers are joined by ","; linkClickBill splits on the same character.
            model.setValue("entrybillno", String.join(",", billNos), row);
            model.setValue("billprojectlist", new ArrayList<>(projectIds), row);
            model.setValue("amt", amount, row);
        } finally {
            view.getPageCache().remove(BILL_NO_CLOSE_CALL_BACK);
        }
    }

    /**
     * Only a project with a stored budget data initialisation bill can be related; no project
     * passes.
     */
    public static boolean checkProject(DynamicObject project, IFormView view) {
        if (project == null || getInitBill(project) != null) {
            return true;
        }
        view.showTipNotification(String.format(ResManager.loadKDString("项目【%s】尚未进行预算数据初始化，请先完成预算数据初始化。",
                "BudgetDataRelHelper_0", "pmgt-pmco-business", new Object[0]), project.getString("name")));
        return false;
    }

    /**
     * Rows follow the leaf budgets of the project's initialisation whose year is the bill's (a
     * budget or bill without year matches any). Rows already there for such a budget are kept with
     * what they relate; the others go.
     */
    public static void loadDataByProject(DynamicObject project, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        // Copied before the clear so kept rows can be added back with their bills and amount.
        List<DynamicObject> oldRows = new ArrayList<>(rows);
        rows.clear();
        DynamicObject initBill = project == null ? null : getInitBill(project);
        if (initBill != null) {
            String year = yearOf(model.getValue("year"));
            DynamicObjectCollection initRows = initBill.getDynamicObjectCollection("treeentryentity");
            // A row is a leaf when no row names its id as pid.
            Set<Long> parentRowIds = new HashSet<>();
            for (DynamicObject initRow : initRows) {
                parentRowIds.add(initRow.getLong("pid"));
            }
            for (DynamicObject initRow : initRows) {
                DynamicObject budget = initRow.getDynamicObject("probudget");
                if (budget == null || parentRowIds.contains(initRow.getLong("id"))) {
                    continue;
                }
                // Budgets without a year property match any year.
                String budgetYear = yearOf(budget.containsProperty("year") ? budget.get("year") : null);
                // Both years go through yearOf, so a date and a number for the same year compare
                // equal.
                if (!year.isEmpty() && !budgetYear.isEmpty() && !year.equals(budgetYear)) {
                    continue;
                }
                boolean kept = false;
                for (DynamicObject oldRow : oldRows) {
                    // Every old row of the budget is kept, not just the first.
                    if (oldRow.getLong("probudget") == budget.getLong("id")) {
                        rows.add(oldRow);
                        kept = true;
                    }
                }
                if (!kept) {
                    // New rows start empty, with no bills and no amount.
                    rows.addNew().set("probudget", budget);
                }
            }
        }
        model.updateEntryCache(rows);
        view.updateView(ENTRY);
        // The total is recomputed because dropped rows took their amounts with them.
        autoSumAmount(view);
    }

    /**
     * totalamt becomes the sum of every row's amt, with null counting as 0 and no rows giving 0.
     */
    public static void autoSumAmount(IFormView view) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : view.getModel().getEntryEntity(ENTRY)) {
            if (row.getBigDecimal("amt") != null) {
                total = total.add(row.getBigDecimal("amt"));
            }
        }
        view.getModel().setValue("totalamt", total);
    }

    /**
     * Opens, in view, each bill whose number the clicked row holds.
     */
    public static void linkClickBill(HyperLinkClickEvent event, IFormView view) {
        int row = event.getRowIndex();
        String formId = getBillFormId(view.getModel(), row);
        String billNo = nvl((String) view.getModel().getValue("entrybillno", row));
        // Nothing opens without a scheme form or bill numbers.
        if (formId.isEmpty() || billNo.isEmpty()) {
            return;
        }
        // Numbers are split on "," as selectBill joined them and looked up again, so every bill
        // found with one of them is opened.
        DynamicObject[] bills = BusinessDataServiceHelper.load(formId, "billno",
                new QFilter[]{new QFilter("billno", "in", Arrays.asList(billNo.split(",")))});
        for (DynamicObject bill : bills) {
            // One new tab per bill found.
            view.showForm(OpenPageUtils.buildBillShowParam(bill.getPkValue(), formId));
        }
    }

    /**
     * Loads the project's whole init bill, since its tree entry is read; null when there is none.
     */
    private static DynamicObject getInitBill(DynamicObject project) {
        return BusinessDataServiceHelper.loadSingle("pmco_budgetdatainit",
                new QFilter[]{new QFilter("project", "=", project.getPkValue())});
    }

    private static String getBillFormId(IDataModel model, int row) {
        DynamicObject scheme = (DynamicObject) model.getValue("budgetregist", row);
        return scheme == null ? "" : nvl(scheme.getString("billentity"));
    }

    /**
     * A year given as a date, a number or a text, as text ("" when none).
     */
    private static String yearOf(Object value) {
        // A date gives its calendar year in the default time zone.
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            return String.valueOf(calendar.get(Calendar.YEAR));
        }
        if (value instanceof BigDecimal) {
            // 2020 stored as a decimal gives "2020": stripTrailingZeros alone would print 2.02E+3,
            // and toPlainString avoids that.
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        // Text is trimmed; null becomes "", which matches any year in loadDataByProject.
        return value == null ? "" : value.toString().trim();
    }

    /**
     * Null becomes "" and text is trimmed, so blank text counts as empty.
     */
    private static String nvl(String value) {
        return value == null ? "" : value.trim();
    }
}

/*
 * Tests the budget data relation form, which ties each project budget row of a year to business
 * bills through a registration scheme. The helpers build a bill of project 7001 for 2024 and
 * relate row 0 by clicking the bill number field and picking bills in the list that opens. The
 * tests cover loading rows by project and year, refusing a project with no init bill, the scheme
 * check before the list, amounts and totals from chosen bills, links to them, and the confirmation
 * asked on submit when rows are left empty.
 */
package kd.pmgt.pmco.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;

class BudgetDataRelEditPluginTest {
    private static final String FORM = "pmco_budgetdatarel";

    @BeforeEach
    void load() {
        Demo.load();
    }

    /** A new bill of project 7001 for 2024 (rows: budgets 7012, 7013). */
    private static BillView opened() {
        BillView v = BillView.open(FORM, null);
        // Year is set before project, so the rows load for 2024 only.
        v.getModel().setValue("year", "2024-01-01");
        v.getModel().setValue("project", 7001L);
        return v;
    }

    /** Row 0 related to the bills ids through scheme 7021. */
    private static BillView related(Object... ids) {
        BillView v = opened();
        v.getModel().setValue("budgetregist", 7021L, 0);
        // The click opens the scheme's bill list, and pick answers it; its close callback then
        // fills row 0.
        v.clickControl("entrybillno");
        v.pick(ids);
        return v;
    }

    private static List<Object> budgets(IDataModel m) {
        List<Object> ids = new ArrayList<>();
        m.getEntryEntity("entryentity").forEach(r -> ids.add(r.getLong("probudget")));
        return ids;
    }

    @Test
    void projectLoadsLeafBudgetsOfYearAndNamesBill() {
        IDataModel m = opened().getModel();
        assertEquals(List.of(7012L, 7013L), budgets(m));
        // The bill name is filled from the project only while the user has not edited it, so an
        // edited name survives the same project being cleared and set again.
        assertEquals("关联项目\u9884\u7b97\u6570\u636e\u521d\u59cb\u5316\u5173\u8054", m.getValue("billname"));
        m.setValue("billname", "关联项目 2024");
        m.setValue("project", 7001L);
        m.setValue("project", null);
        m.setValue("project", 7001L);
        assertEquals("关联项目 2024", m.getValue("billname"));
    }

    @Test
    void projectWithoutInitBillIsRefused() {
        BillView v = opened();
        // 7002 has no init bill: a tip is shown, and project 7001 keeps its two rows.
        v.getModel().setValue("project", 7002L);
        assertEquals("tip: 项目【未初始化项目】尚未进行预算数据初始化，请先完成预算数据初始化。", v.getRecords().get(0));
        assertEquals(7001L, v.getModel().getDataEntity().getLong("project"));
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void yearChangeReloadsKeepingRelatedRows() {
        IDataModel m = related(7031L).getModel();
        // Clearing the year loads budgets of every year, which adds 7014, and row 0 keeps its
        // related bill number. Year 2025 leaves only 7014.
        m.setValue("year", null);
        assertEquals(List.of(7012L, 7013L, 7014L), budgets(m));
        assertEquals("HT-7031", m.getValue("entrybillno", 0));
        m.setValue("year", "2025-01-01");
        assertEquals(List.of(7014L), budgets(m));
    }

    @Test
    void clickBillNeedsScheme() {
        BillView v = opened();
        v.clickControl("entrybillno");
        // With no scheme on row 0 only a tip is recorded and no form is shown.
        assertEquals(List.of("tip: \u8bf7\u5148\u9009\u62e9\u4e1a\u52a1\u5355\u636e\u9884\u7b97\u6ce8\u518c\u65b9\u6848\u3002"), v.getRecords());
        assertTrue(v.getShownForms().isEmpty());
    }

    @Test
    void clickBillListsSchemeBillsAndChoiceFillsRow() {
        BillView v = related(7031L, 7032L);
        assertEquals("pmct_outcontract", v.getShownForms().get(0).getFormId());
        assertEquals("entry_bill_no_select", v.getShownForms().get(0).getCloseCallBack().getActionId());
        IDataModel m = v.getModel();
        // Picking 7031 and 7032 joins their numbers with a comma and keeps one project list entry
        // per bill. It sets the row amount and the header total to 1500, and the callback key is
        // gone from the page cache afterwards.
        assertEquals("HT-7031,HT-7032", m.getValue("entrybillno", 0));
        assertEquals(2, ((List<?>) m.getValue("billprojectlist", 0)).size());
        assertEquals("1500", m.getValue("amt", 0).toString());
        assertEquals("1500", m.getValue("totalamt").toString());
        assertNull(v.getPageCache().get("bill_no_close_call_back"));
        // Row 1 under scheme 7022 with 7032 picked gets an amount of zero.
        m.setValue("budgetregist", 7022L, 1);
        v.clickControl("entrybillno");
        v.pick(7032L);
        assertEquals(0, ((java.math.BigDecimal) m.getValue("amt", 1)).signum());
    }

    @Test
    void schemeAndBillNoEditsClearRowAmtSetsTotal() {
        IDataModel m = related(7031L).getModel();
        // Changing the scheme clears the row's bill numbers and project list, but the row 0 amount
        // of 1000 stays. With 20.5 in row 1 the total is 1020.5.
        m.setValue("budgetregist", 7022L, 0);
        assertNull(m.getValue("entrybillno", 0));
        assertTrue(((List<?>) m.getValue("billprojectlist", 0)).isEmpty());
        m.setValue("amt", "20.5", 1);
        assertEquals("1020.5", m.getValue("totalamt").toString());
    }

    @Test
    void linkOpensRelatedBills() {
        BillView v = related(7031L, 7032L);
        // The list opened by pick is the first shown form, so the two link clicks add the second
        // and third forms.
        v.clickHyperlink("entrybillno", 1);
        v.clickHyperlink("entrybillno", 0);
        assertEquals(3, v.getShownForms().size());
        assertEquals(7032L, ((kd.bos.bill.BillShowParameter) v.getShownForms().get(2)).getPkId());
    }

    @Test
    void submitWithEmptyProjectRowsConfirms() {
        BillView v = related(7031L);
        v.getModel().setValue("amt", "150.25", 1);
        // Row 1 has an amount but no related bill, so submit asks first. Cancel leaves both rows
        // in place and no saved id.
        v.invokeOperation("submit");
        v.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        assertEquals(0L, v.getModel().getDataEntity().getLong("id"));
        v.invokeOperation("submit");
        // Yes saves with the empty row dropped, status B and total 1000 from row 0 alone, after a
        // second confirm.
        v.answerConfirm(MessageBoxResult.Yes);
        DynamicObject stored = ORM.load(FORM, v.getModel().getDataEntity().getPkValue());
        assertEquals(1, stored.getDynamicObjectCollection("entryentity").size());
        assertEquals("B", stored.getString("billstatus"));
        assertEquals("1000", stored.getBigDecimal("totalamt").toPlainString());
        assertEquals(2, v.getRecords().stream().filter(r -> r.startsWith("confirm:")).count());
    }
}

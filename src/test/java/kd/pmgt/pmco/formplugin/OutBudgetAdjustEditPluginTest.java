/*
 * Drives the pmco_outbudgetadjust bill through BillView over demo data reloaded before each test.
 * Setting the header project fills adjustdetailentry and the totals from a closed bill. Saving
 * crosses top-level budgets with the detail rows to build realbudgetentry, and submit requires a
 * saved, unchanged bill. Further tests cover which detail rows may be deleted and what the
 * budget-item and undertaking-org pickers list.
 */
package kd.pmgt.pmco.formplugin;

import static kd.pmgt.pmco.formplugin.Demo.ids;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;

class OutBudgetAdjustEditPluginTest {
    private static final String FORM = "pmco_outbudgetadjust";

    @BeforeEach
    void load() {
        Demo.load();
    }

    /**
     * Sets the project straight on the model, not through a picker, so the plugin reacts to a
     * plain value change.
     */
    private static BillView opened(long project) {
        BillView v = BillView.open(FORM, null);
        v.getModel().setValue("project", project);
        return v;
    }

    /**
     * Uses compareTo rather than equals, so 350 and 350.00 count as equal; the cast fails if the
     * value is not a BigDecimal.
     */
    private static void eq(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    @Test
    void projectChangeFillsDetailsFromClosedBillOnly() {
        IDataModel m = opened(10001L).getModel();
        assertEquals("totalamtsplit", m.getValue("splittype"));
        assertNotNull(m.getValue("projectapplydate"));
        eq("1200", m.getValue("totalamount")); // top-level rows only: the child 10203 is left out
        assertEquals(2, m.getEntryRowCount("adjustdetailentry"));
        // Row 1 holds 350 of the 1200 total, so both ratios are 350 / 1200 × 100 = 29.1666…, shown
        // as 29.17.
        eq("350", m.getValue("beforeamt", 1));
        eq("350", m.getValue("currentamt", 1));
        eq("29.17", m.getValue("beforeratio", 1));
        eq("29.17", m.getValue("currentratio", 1));
        // Rows carried in from the closed bill have thisnew false.
        assertEquals(false, m.getValue("thisnew", 0));
        m.setValue("project", 10002L); // no closed bill: nothing changes
        assertEquals(2, m.getEntryRowCount("adjustdetailentry"));
        eq("1200", m.getValue("totalamount"));
    }

    @Test
    void saveCrossesTopBudgetsWithDetailsByPerformShare() {
        BillView v = opened(10001L);
        v.getModel().setValue("currentamt", 300, 0);
        assertTrue(v.invokeOperation("save").isSuccess());
        DynamicObject stored = ORM.load(FORM, v.getModel().getDataEntity().getPkValue());
        List<DynamicObject> real = stored.getDynamicObjectCollection("realbudgetentry");
        // Four rows come from two top-level budgets times two detail rows, with budget 10022
        // ending the list.
        assertEquals(4, real.size());
        DynamicObject r = real.get(0); // budget 10021 (800 of 1200) x detail 0 (250 -> 300)
        assertEquals(10021L, r.getLong("realbudgetitem"));
        assertEquals("D01", r.get("realproid"));
        // Budget 10021's share is 800/1200 = 2/3. That gives before 250 × 2/3 = 166.6666666667,
        // undertake 300 × 2/3 = 200 and difference 50 × 2/3 = 33.3333333333, at ten decimals.
        eq("166.6666666667", r.get("realbeforeamt"));
        eq("200", r.get("realundertakeamt"));
        eq("33.3333333333", r.get("realdifferenceamt"));
        assertEquals(10022L, real.get(3).getLong("realbudgetitem"));
        assertEquals("D02", real.get(3).get("realproid"));
    }

    @Test
    void saveOfOtherSplitCopiesDetailsAndWithoutControlBudgetKeepsBill() {
        // Project 10003 uses a split other than the total-amount one.
        BillView v = opened(10003L);
        eq("0", v.getModel().getValue("beforeratio", 0)); // no perform rows: zero ratio
        // Its single detail row is copied as is: undertake 560 and difference 260, which puts the
        // before amount at 300.
        v.getModel().setValue("currentamt", 560, 0);
        v.invokeOperation("save");
        IDataModel m = v.getModel();
        assertEquals(1, m.getEntryRowCount("realbudgetentry"));
        eq("560", m.getValue("realundertakeamt", 0));
        eq("260", m.getValue("realdifferenceamt", 0));
        assertEquals("D03", m.getValue("realproid", 0));

        // After outbudget 10302 is set to control mode, the next save still succeeds, but the real
        // rows are left as they were.
        DynamicObject budget = ORM.load("pmas_outbudget", 10302L);
        budget.set("budgetcontrolmode", "control");
        ORM.store(budget);
        m.setValue("currentamt", 100, 0);
        assertTrue(v.invokeOperation("save").isSuccess());
        eq("560", m.getValue("realundertakeamt", 0)); // not rebuilt
        // Project 10002 has no closed bill, so nothing is carried in and a save yields no real
        // rows.
        v = opened(10002L);
        assertTrue(v.invokeOperation("save").isSuccess());
        assertEquals(0, v.getModel().getEntryRowCount("realbudgetentry"));
    }

    @Test
    void submitNeedsSavedUnchangedBill() {
        BillView v = opened(10001L);
        // Submit fails on a never-saved bill, and again after an edit that follows a save. Each
        // failure leaves one of the two tips checked below.
        assertFalse(v.invokeOperation("submit").isSuccess());
        v.invokeOperation("save");
        v.getModel().setValue("currentamt", 400, 1);
        assertFalse(v.invokeOperation("submit").isSuccess());
        assertEquals(List.of("tip: 请先保存，再提交。", "tip: 数据已发生变更，请先保存，再提交。"), v.getRecords());
        v.invokeOperation("save");
        // A perform row loaded between save and submit is picked up: submit passes and the stored
        // real rows are rebuilt from the data as it stands at submit.
        ORM.loadDataFile(new ByteArrayInputStream(("<data><pmas_projectbudgetperform id='10204' project='10001'"
                + " sourcetype='OUT' budgetitem='10021' performamt='100'/></data>").getBytes(StandardCharsets.UTF_8)));
        assertTrue(v.invokeOperation("submit").isSuccess());
        DynamicObject stored = ORM.load(FORM, v.getModel().getDataEntity().getPkValue());
        assertEquals("B", stored.get("billstatus"));
        assertEquals(6, stored.getDynamicObjectCollection("realbudgetentry").size()); // rebuilt: 3 budgets x 2 rows
    }

    @Test
    void onlyNewDetailRowsAreDeletedAndStartAtZero() {
        BillView v = opened(10001L);
        IDataModel m = v.getModel();
        // Row 1 was carried in, so its deletion is refused with a tip.
        v.clickRow("adjustdetailentry", 1);
        assertFalse(v.invokeOperation("deladjustdetailentry").isSuccess());
        assertEquals(List.of("tip: 自动带入的行不可删除，仅可删除新增的行。"), v.getRecords());
        // A row added with newadjustdetailentry starts at zero amount and ratio, and it can be
        // deleted, bringing the count back to two.
        v.invokeOperation("newadjustdetailentry");
        eq("0", m.getValue("beforeratio", 2));
        eq("0", m.getValue("beforeamt", 2));
        v.clickRow("adjustdetailentry", 2);
        assertTrue(v.invokeOperation("deladjustdetailentry").isSuccess());
        assertEquals(2, m.getEntryRowCount("adjustdetailentry"));
    }

    @Test
    void pickersListRowItemsAndPermittedOrgs() {
        BillView v = opened(10001L);
        // The budget-item picker on row 0 lists 10021 and 10022.
        assertEquals(List.of(10021L, 10022L), ids(v.f7("adjustbudgetitem", 0)));
        // The undertaking-org picker lists org 100 only while perm_grant row 10701 exists, and is
        // empty once that row is removed.
        assertEquals(List.of(100L), ids(v.f7("undertakeorg", 0)));
        ORM.remove("perm_grant", 10701L);
        assertEquals(List.of(), ids(v.f7("undertakeorg", 0)));
    }
}

/*
 * Tests the pmco_payapplycostsplit bill. Its costdetails entry holds one row per contract, and
 * costsplitdetails shows the split rows of the current contract row. Contract rows come from
 * autogetdata, which needs the project, the cost dimension and, when isperiod is set, a period.
 * They can also come from selectcontract, which shows a multi-select contract list and appends the
 * contracts picked. Split amounts roll up into the contract row's cursplitamt and residueamt, and
 * a negative residue is drawn in red. Other tests cover must-input rules, project changes, picker
 * filters and reopening temp-saved bills.
 */
package kd.pmgt.pmco.formplugin;

import static kd.pmgt.pmco.formplugin.Demo.add;
import static kd.pmgt.pmco.formplugin.Demo.ids;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;

class PayApplyCostSplitBillPluginTest {
    private static final String FORM = "pmco_payapplycostsplit";

    @BeforeEach
    void load() {
        Demo.load();
    }

    /** A new bill of project 11011 and dimension 11031. */
    private static BillView ready() {
        // Sets project and dimension straight on the model, bypassing the pickers.
        BillView v = BillView.open(FORM, null);
        v.getModel().setValue("project", 11011L);
        v.getModel().setValue("costdimension", 11031L);
        return v;
    }

    /**
     * Compares by value with compareTo so scale is ignored, and names the field and row in the
     * failure message.
     */
    private static void amt(String expected, IDataModel m, String key, int row) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) m.getValue(key, row)), key + "@" + row);
    }

    /**
     * The value must be a DynamicObject whose key is a Long, or a cast fails.
     */
    private static long id(Object o) {
        return (Long) ((DynamicObject) o).getPkValue();
    }

    @Test
    void mustInputFollowsIsPeriodAndParameter() {
        BillView v = BillView.open(FORM, null);
        // Period is required only while isperiod is true, and switching isperiod off also clears
        // the period.
        assertFalse(v.isMustInput("period"));
        assertTrue(v.isMustInput("costdimension") && v.isMustInput("costitem"));
        v.getModel().setValue("isperiod", true);
        v.getModel().setValue("period", 11003L);
        assertTrue(v.isMustInput("period"));
        v.getModel().setValue("isperiod", false);
        assertNull(v.getModel().getValue("period"));
        assertFalse(v.isMustInput("period"));
        // A pmbs_sysparam row for org 100 with mustinputcostitem false leaves dimension and cost
        // item optional on a bill opened after the row is loaded.
        add("<pmbs_sysparam id='11991' app='pmbs' org='100' key='mustinputcostitem' value='false'/>");
        v = BillView.open(FORM, null);
        assertFalse(v.isMustInput("costdimension") || v.isMustInput("costitem"));
    }

    @Test
    void autoGetDataBuildsContractRowsFromAuditedPayments() {
        BillView v = ready();
        // The fetch builds two contract rows. For row 0 (contract 11101): conamount 10000,
        // sumpayappamt 3000, hissplitamt 1000, and cursplitamt 3000 − 1000 = 2000.
        assertTrue(v.invokeOperation("autogetdata").isSuccess());
        IDataModel m = v.getModel();
        assertEquals(2, m.getEntryRowCount("costdetails"));
        assertEquals(11101L, id(m.getValue("contract", 0)));
        amt("10000", m, "conamount", 0);
        amt("3000", m, "sumpayappamt", 0);
        amt("1000", m, "hissplitamt", 0);
        amt("2000", m, "cursplitamt", 0);
        amt("2000", m, "sumpayappamt", 1);
        assertEquals(0, m.getEntryCurrentRowIndex("costdetails"));
        // Row 0 stays current, and its split rows are budgets 11061, 11061 and 11062. Only the
        // middle row has a cost item, 11042.
        assertEquals(3, m.getEntryRowCount("costsplitdetails"));
        assertEquals(List.of(11061L, 11061L, 11062L), List.of(id(m.getValue("probudget", 0)), id(m.getValue("probudget", 1)), id(m.getValue("probudget", 2))));
        assertEquals(11042L, id(m.getValue("costitem", 1)));
        assertNull(m.getValue("costitem", 2));
        // The first split row takes the whole 2000 and the second gets 0. The third takes the
        // header dimension 11031 as subcostdimension.
        amt("2000", m, "splitamount", 0);
        amt("0", m, "splitamount", 1);
        assertEquals(11031L, id(m.getValue("subcostdimension", 2)));
        // Contract row 1's residue is drawn black.
        assertTrue(v.getRecords().contains("cellstyle: costdetails@1.residueamt fore=#000000"));
    }

    @Test
    void auditedMappingGivesCostItemsAndHistoryIsPerDimension() {
        // An audited (status C) mapping of budget 11061 to cost item 11042 is added for the
        // project.
        add("<pmco_budgetmapcost id='11991' org='100' project='11011' billstatus='C'>"
                + "<costsplitdetails id='11992' probudget='11061' costitem='11042'/></pmco_budgetmapcost>");
        BillView v = ready();
        // Under dimension 8701 the history is 0, so the full 3000 goes to the first split row,
        // which shows history is kept per dimension. That split carries cost item 11042, and there
        // are two split rows in all.
        v.getModel().setValue("costdimension", 8701L);
        v.invokeOperation("autogetdata");
        IDataModel m = v.getModel();
        amt("0", m, "hissplitamt", 0);
        amt("3000", m, "splitamount", 0);
        assertEquals(2, m.getEntryRowCount("costsplitdetails"));
        assertEquals(11042L, id(m.getValue("costitem", 0)));
    }

    @Test
    void fetchAndSelectTipWhatIsMissingAndKeepToPeriod() {
        BillView v = BillView.open(FORM, null);
        v.invokeOperation("autogetdata");
        v.getModel().setValue("project", 11011L);
        v.invokeOperation("selectcontract");
        v.getModel().setValue("costdimension", 11031L);
        v.getModel().setValue("isperiod", true);
        assertFalse(v.invokeOperation("autogetdata").isSuccess());
        // The records from index 3 on are a project tip, a dimension tip, period turning required
        // and a period tip. None of these refused calls shows a form.
        assertEquals(List.of("tip: 请选择项目。", "tip: 请选择成本维度。", "mustinput: period=true", "tip: 请选择期间。"), v.getRecords().subList(3, 7));
        assertTrue(v.getShownForms().isEmpty());
        // With period 8101 the fetch runs but lists no contracts, so payments are kept to the
        // chosen period.
        v.getModel().setValue("period", 8101L);
        v.invokeOperation("autogetdata");
        assertEquals(0, v.getModel().getEntryRowCount("costdetails"));
    }

    @Test
    void selectContractPicksAmongUnlistedContracts() {
        BillView v = ready();
        // The contract list is pmct_outcontractf7, multi-select, with close-callback action
        // pmct_outcontract. It offers contracts 11101 and 11102.
        assertTrue(v.invokeOperation("selectcontract").isSuccess());
        ListShowParameter p = (ListShowParameter) v.getShownForms().get(0);
        assertEquals("pmct_outcontractf7", p.getFormId());
        assertTrue(p.isMultiSelect());
        assertEquals("pmct_outcontract", p.getCloseCallBack().getActionId());
        assertEquals(List.of(11101L, 11102L), ids(v.getPickerRows()));
        // Once 11102 is added, the next selection offers only 11101, so contracts already in
        // costdetails are left out.
        v.pick(11102L);
        v.invokeOperation("selectcontract");
        assertEquals(List.of(11101L), ids(v.getPickerRows()));
        // Picking 11101 appends it as row 1 with cursplitamt 2000 and makes that row current.
        v.pick(11101L);
        IDataModel m = v.getModel();
        assertEquals(11101L, id(m.getValue("contract", 1)));
        amt("2000", m, "cursplitamt", 1);
        assertEquals(1, m.getEntryCurrentRowIndex("costdetails"));
    }

    @Test
    void splitRowsSumToTheirContractRow() {
        BillView v = ready();
        // A sub-entry can't be added before any contract row exists; a tip is recorded instead.
        assertFalse(v.invokeOperation("newsubentry").isSuccess());
        assertTrue(v.getRecords().contains("tip: 请选择一个合同。"));
        v.invokeOperation("autogetdata");
        IDataModel m = v.getModel();
        // Setting split row 1 to 500 raises row 0's cursplitamt to 2000 + 500 = 2500. The residue
        // becomes 3000 − 1000 − 2500 = −500, drawn in #FF0000.
        m.setValue("splitamount", 500, 1);
        amt("2500", m, "cursplitamt", 0);
        amt("-500", m, "residueamt", 0);
        assertTrue(v.getRecords().contains("cellstyle: costdetails@0.residueamt fore=#FF0000"));
        // After contract row 1 is selected, a new split row takes dimension 11031. Setting it to
        // 300 gives cursplitamt 2000 + 300 = 2300.
        v.clickRow("costdetails", 1);
        assertTrue(v.invokeOperation("newsubentry").isSuccess());
        assertEquals(11031L, id(m.getValue("subcostdimension", 1)));
        m.setValue("splitamount", 300, 1);
        amt("2300", m, "cursplitamt", 1);
        // Deleting the 2000 split leaves row 1 at 300, with residue 2000 − 300 = 1700. Row 0 keeps
        // its 2500.
        v.clickRow("costsplitdetails", 0);
        v.invokeOperation("deletesubentry");
        assertEquals(1, m.getEntryRowCount("costsplitdetails"));
        amt("300", m, "cursplitamt", 1);
        amt("1700", m, "residueamt", 1);
        amt("2500", m, "cursplitamt", 0);
    }

    @Test
    void tempSavedBillOpensWithRefreshedAmounts() {
        // Temp-saved bill 11311 reopens with recalculated amounts (sumpayappamt 3000, residue
        // −500), and the red style is its first record. Bill 11301 reopens at 1000.
        BillView v = BillView.open(FORM, 11311L);
        amt("3000", v.getModel(), "sumpayappamt", 0);
        amt("-500", v.getModel(), "residueamt", 0);
        assertEquals("cellstyle: costdetails@0.residueamt fore=#FF0000", v.getRecords().get(0));
        v = BillView.open(FORM, 11301L);
        amt("1000", v.getModel(), "sumpayappamt", 0);
    }

    @Test
    void projectChangeClearsRowsAndRefusesNewControlProject() {
        BillView v = ready();
        IDataModel m = v.getModel();
        v.invokeOperation("autogetdata");
        // Changing the project after a fetch to 11012 is refused. The project is cleared, contract
        // rows are emptied, costamount returns to zero, and a tip is the last record.
        m.setValue("costamount", 5);
        m.setValue("project", 11012L);
        assertNull(m.getValue("project"));
        assertEquals(0, m.getEntryRowCount("costdetails"));
        assertEquals(0, m.getDataEntity().getBigDecimal("costamount").signum());
        assertTrue(v.getRecords().get(v.getRecords().size() - 1).startsWith("tip: 新控制项目项目已经按最新预算控制逻辑"));
    }

    @Test
    void pickersFilterAsCoded() {
        BillView v = BillView.open(FORM, null);
        // Without a project the project picker lists 11011 and 11012, and the cost-item picker
        // returns null.
        assertEquals(List.of(11011L, 11012L), ids(v.f7("project", -1)));
        assertNull(v.f7("costitem", -1));
        // The dimension picker offers 11031 but not 11032, and picking 11031 sets the header
        // dimension.
        List<Object> dims = ids(v.f7("costdimension", -1));
        assertTrue(dims.contains(11031L) && !dims.contains(11032L));
        v.pick(11031L);
        v.getModel().setValue("project", 11011L);
        v.invokeOperation("autogetdata");
        // After the fetch, row 0's budget picker lists 11061 and 11062, and its item picker lists
        // 11041 and 11042.
        assertEquals(List.of(11061L, 11062L), ids(v.f7("probudget", 0)));
        assertEquals(List.of(11041L, 11042L), ids(v.f7("costitem", 0)));
        // viewDetail opens the contract form and then the project form, in that order.
        v.viewDetail("contract");
        v.viewDetail("project");
        assertEquals(List.of("pmct_outcontract", "bd_project"), v.getShownForms().stream().map(p -> p.getFormId()).toList());
        // With org cleared, the dimension picker returns null and both tips are among the records.
        v.getModel().setValue("org", null);
        assertNull(v.f7("costdimension", -1));
        assertTrue(v.getRecords().containsAll(List.of("tip: 请选择成本维度。", "tip: 请选择业务组织。")));
    }
}

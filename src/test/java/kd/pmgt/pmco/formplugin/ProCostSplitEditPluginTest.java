/*
 * Exercises the cost split bill "pmco_procostsplit": the automatic fetch of splittable sources for
 * one project or for every project of an org, manual rows, the switch between single- and
 * multi-project layout, the team check on save, the Excel export, and the source link and row
 * click. Demo data is reloaded before each test, and Demo.add inserts further records before a
 * bill is opened. The helper fetched builds a new bill and runs autofetch. The helper amt gives
 * amounts as plain strings without trailing zeros, and id gives a reference's pk, or 0 when the
 * reference is empty.
 */
package kd.pmgt.pmco.formplugin;

import static kd.pmgt.pmco.formplugin.Demo.add;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;

class ProCostSplitEditPluginTest {
    private static final String FORM = "pmco_procostsplit";
    /**
     * This is the key of the detail entry; each of its rows holds a "costsourceentity" sub-entry
     * of sources.
     */
    private static final String E = "procostsplitentry";

    @BeforeEach
    void load() {
        Demo.load();
    }

    /** A new bill with auto-fetched rows: single project 14004, or multi-project over org 14001. */
    private static BillView fetched(boolean multi) {
        // A null pk opens a new, unsaved bill.
        BillView v = BillView.open(FORM, null);
        if (multi) {
            v.getModel().setValue("org", 14001L);
            v.getModel().setValue("enablemultipro", true);
        } else {
            v.getModel().setValue("project", 14004L);
        }
        // The result is ignored here; callers check the rows and records instead.
        v.invokeOperation("autofetch");
        return v;
    }

    private static String amt(IDataModel m, String key, int row) {
        // stripTrailingZeros alone would turn 700.00 into 7E+2; toPlainString then gives "700".
        return ((BigDecimal) m.getValue(key, row)).stripTrailingZeros().toPlainString();
    }

    private static long id(Object o) {
        // A null reference maps to 0, so an empty field can be compared like an id.
        return o == null ? 0 : (Long) ((DynamicObject) o).getPkValue();
    }

    @Test
    void newBillTakesCurrentPeriodAndSingleProjectLayout() {
        LocalDate now = LocalDate.now();
        // The period is added for the current year and month before the bill opens, so that the
        // new bill picks it as its default period.
        add("<bd_period id='14990' periodyear='" + now.getYear() + "' periodnumber='" + now.getMonthValue() + "'/>");
        BillView v = BillView.open(FORM, null);
        assertEquals(14990L, v.getModel().getDataEntity().getLong("period"));
        // In the single-project layout the header project is visible and required, and the entry's
        // org and project columns are hidden.
        assertTrue(v.isMustInput("costamt") && v.isMustInput("project") && v.isVisible("project"));
        assertFalse(v.isMustInput("entryorg") || v.isVisible("entryorg") || v.isVisible("entryproject"));
    }

    @Test
    void autoFetchBuildsSplittableSourcesOfProject() {
        BillView v = BillView.open(FORM, null);
        // Without a project the fetch fails with a tip.
        assertFalse(v.invokeOperation("autofetch").isSuccess());
        assertTrue(v.getRecords().contains("tip: 请先选择项目。"));
        v = fetched(false);
        IDataModel m = v.getModel();
        // FY-002 is held by unaudited CBFT-002, FY-003 comes from a split bill: only FY-001 is left
        assertEquals(1, m.getEntryRowCount(E));
        assertEquals(1, m.getEntryRowCount("costsourceentity"));
        assertEquals(14011L, m.getValue("sourceid", 0));
        // audited CBFT-001 already took 300 of its 1000
        assertEquals("300", amt(m, "sourcesplitedcost", 0));
        assertEquals("700", amt(m, "sourcesplitcost", 0));
        assertEquals("700", amt(m, "costamt", 0));
        // Row -1 reads the header field rather than an entry row.
        assertEquals("700", amt(m, "totalcostamt", -1));
        assertTrue(v.getRecords().containsAll(List.of("tip: 费用明细【FY-002】，正在单据：CBFT-002的分摊流转中，本次不自动导入费用来源明细。", "success: 自动取数成功。")));
        // After a successful fetch, budget deduction is off and rows can neither be added nor
        // deleted; contrast this with the empty fetch below.
        assertFalse(m.getDataEntity().getBoolean("isdeductbudget") || v.isEnabled("newentry") || v.isEnabled("deleteentry"));
    }

    @Test
    void autoFetchSkipsSourceFullySplitInAuditedBills() {
        // An audited bill (status C) takes the remaining 700, which together with CBFT-001's 300
        // uses up all 1000, so nothing is left to fetch.
        add("<pmco_procostsplit id='14901' billno='CBFT-901' billstatus='C' org='100' project='14004'>"
                + "<procostsplitentry id='14902' budgetitem='14010' costamt='700'>"
                + "<costsourceentity id='14903' sourceid='14011' sourcesplitcost='700'/></procostsplitentry></pmco_procostsplit>");
        BillView v = fetched(false);
        assertEquals(0, v.getModel().getEntryRowCount(E));
        assertTrue(v.getRecords().contains("tip: 暂无关联数据。"));
        // With nothing fetched, the bill stays open for manual rows, with budget deduction on.
        assertTrue(v.getModel().getDataEntity().getBoolean("isdeductbudget") && v.isEnabled("newentry"));
    }

    @Test
    void autoFetchMultiProjectTakesPermittedOpenProjectsOnly() {
        BillView v = fetched(true);
        // Of org 14001's projects, only 14004 gives a row.
        assertEquals(1, v.getModel().getEntryRowCount(E));
        assertEquals(14004L, id(v.getModel().getValue("entryproject", 0)));
    }

    @Test
    void autoFetchWithRowsAsksFirstAndSourceEditsKeepRemainderAndCost() {
        BillView v = fetched(false);
        IDataModel m = v.getModel();
        // 1000 − 300 − 800 = −100, so the edit is refused and 700 is kept.
        m.setValue("sourcesplitcost", 800, 0);
        assertEquals("tip: 剩余金额不能为负数。", v.getRecords().get(v.getRecords().size() - 1));
        assertEquals("700", amt(m, "sourcesplitcost", 0));
        // 1000 − 300 − 500 leaves 200 as the remainder, and the row and total follow the new 500.
        m.setValue("sourcesplitcost", 500, 0);
        assertEquals("200", amt(m, "sourceremindcost", 0));
        assertEquals("500", amt(m, "costamt", 0));
        assertEquals("500", amt(m, "totalcostamt", -1));
        v.invokeOperation("autofetch");
        // A second fetch over existing rows waits on the confirm; Cancel leaves the edited 500.
        v.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("500", amt(m, "costamt", 0));
        v.invokeOperation("autofetch");
        assertTrue(v.getRecords().contains("confirm: 本操作将清空已录入的综合成本分摊明细数据，请确认是否继续？"));
        // Yes clears the rows and fetches again, which brings the amount back to 700.
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals("700", amt(m, "costamt", 0));
    }

    @Test
    void manualRowsNetTotalCheckBudgetAndTakeDefaults() {
        BillView v = BillView.open(FORM, null);
        IDataModel m = v.getModel();
        m.setValue("project", 14004L);
        v.invokeOperation("newentry");
        v.invokeOperation("newentry");
        // Manually added rows are marked for a budget update and take the header project as their
        // default.
        assertTrue(m.getDataEntity().getDynamicObjectCollection(E).get(1).getBoolean("needupdatebudget"));
        assertEquals(14004L, id(m.getValue("entryproject", 1)));
        m.setValue("costamt", 100, 0);
        m.setValue("costamt", 30, 1);
        // With a fund item set, row 1's 30 counts against the total: 100 − 30 = 70.
        m.setValue("funditem", 14008L, 1);
        assertEquals("70", amt(m, "totalcostamt", -1));
        // 14009 is not a detail node of the budget items, so it is cleared and a tip is left.
        m.setValue("budgetitem", 14009L, 1);
        assertNull(m.getValue("budgetitem", 1));
        assertTrue(v.getRecords().contains("tip: 请选择支出预算项的明细节点数据。"));
        m.setValue("budgetitem", 14010L, 1);
        // Changing the row's project clears the budget item chosen for the old project.
        m.setValue("entryproject", 14005L, 1);
        assertNull(m.getValue("budgetitem", 1));
        // One row remains and the total returns to 100, so the row deleted is row 1 with its −30.
        v.invokeOperation("deleteentry");
        assertEquals(1, m.getEntryRowCount(E));
        assertEquals("100", amt(m, "totalcostamt", -1));
    }

    @Test
    void multiProjectSwitchMovesOrgAndProject() {
        BillView v = BillView.open(FORM, null);
        IDataModel m = v.getModel();
        m.setValue("project", 14004L);
        // Switching multi-project on moves the header project, with org 100, into a single entry
        // row and clears the header project.
        m.setValue("enablemultipro", true);
        assertNull(m.getValue("project"));
        assertEquals(1, m.getEntryRowCount(E));
        assertEquals(100L, id(m.getValue("entryorg", 0)));
        assertEquals(14004L, id(m.getValue("entryproject", 0)));
        assertTrue(v.isVisible("entryorg") && v.isMustInput("entryproject") && !v.isVisible("project"));
        m.setValue("entryorg", 14001L, 0);
        m.setValue("costamt", 100, 0);
        // With only one project in the rows, switching off moves that row's org and project back
        // into the header without asking and keeps the amount.
        m.setValue("enablemultipro", false);
        assertEquals(14001L, id(m.getValue("org")));
        assertEquals(14004L, id(m.getValue("project")));
        assertEquals("100", amt(m, "costamt", 0));
        assertNull(m.getValue("entryorg", 0));
        assertEquals(Boolean.TRUE, m.getDataEntity().getDynamicObjectCollection(E).get(0).get("needupdatebudget"));
    }

    @Test
    void switchOffWithSeveralProjectsConfirms() {
        BillView v = BillView.open(FORM, null);
        IDataModel m = v.getModel();
        m.setValue("project", 14004L);
        m.setValue("enablemultipro", true);
        v.invokeOperation("newentry");
        m.setValue("entryorg", 14001L, 1);
        m.setValue("entryproject", 14005L, 1);
        // The rows name two different projects, so switching off asks before clearing them.
        m.setValue("enablemultipro", false);
        assertTrue(v.getRecords().contains("confirm: 该操作将清空已录入的分摊明细数据，是否继续？"));
        v.answerConfirm(MessageBoxResult.Cancel);
        // Cancel leaves the switch on and keeps both rows.
        assertTrue(m.getDataEntity().getBoolean("enablemultipro"));
        assertEquals(2, m.getEntryRowCount(E));
        m.setValue("enablemultipro", false);
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, m.getEntryRowCount(E));
    }

    @Test
    void saveOfMultiProjectBillNeedsTeamOfEveryRowProject() {
        BillView v = BillView.open(FORM, null);
        IDataModel m = v.getModel();
        m.setValue("project", 14004L);
        m.setValue("enablemultipro", true);
        v.invokeOperation("newentry");
        m.setValue("entryproject", 14005L, 1);
        // Project 14005 is not among the user's team projects, so the save is refused with a tip.
        assertFalse(v.invokeOperation("save").isSuccess());
        assertTrue(v.getRecords().contains("tip: 您不是项目“旧仓库”的团队成员，无权进行此操作。"));
        // The store still holds only the two demo bills, so the refused save wrote nothing.
        assertEquals(2, ORM.loadAll(FORM).size());
        m.setValue("entryproject", 14004L, 1);
        // Once every row names 14004, submit succeeds and the stored bill has status B.
        assertTrue(v.invokeOperation("submit").isSuccess());
        assertEquals("B", ORM.load(FORM, m.getDataEntity().getPkValue()).getString("billstatus"));
    }

    @Test
    void exportDetailWritesRowsWithProjectColumnsOnlyWhenMulti() throws Exception {
        BillView v = BillView.open(FORM, null);
        v.invokeOperation("exportdetail");
        assertTrue(v.getRecords().contains("tip: 当前分录无数据。"));
        // The single-project export has no org or project columns.
        assertEquals(List.of("资金项", "预算项", "成本金额", "备注"), sheet(fetched(false)).get(0));
        List<List<String>> rows = sheet(fetched(true));
        assertEquals(List.of("项目组织", "项目", "资金项", "预算项", "成本金额", "备注"), rows.get(0));
        // The amount is written as text with two decimals.
        assertEquals(List.of("华南分公司", "综合楼", "", "设备费", "700.00", ""), rows.get(1));
    }

    private static List<List<String>> sheet(BillView v) throws Exception {
        v.invokeOperation("exportdetail");
        File f = new File(v.getDownloads().get(0).substring("file://".length()));
        List<List<String>> rows = new ArrayList<>();
        try (XSSFWorkbook wb = new XSSFWorkbook(f)) {
            wb.getSheetAt(0).forEach(r -> {
                List<String> cells = new ArrayList<>();
                // getStringCellValue throws for numeric cells, so this relies on every cell having
                // been written as text.
                r.forEach(c -> cells.add(c.getStringCellValue()));
                rows.add(cells);
            });
        }
        f.delete();
        // Deleting the folder succeeds only once it is empty, which is why the file is deleted
        // first.
        f.getParentFile().delete();
        return rows;
    }

    @Test
    void sourceLinkOpensBillAndRowClickRebuildsSourcesOfUnsavedBill() {
        BillView v = fetched(false);
        v.clickHyperlink("sourcenumber", 0);
        BillShowParameter p = (BillShowParameter) v.getShownForms().get(0);
        assertEquals("pmct_outcontract", p.getFormId());
        // The link opens the contract 14012 that source 14011 belongs to.
        assertEquals(14012L, p.getPkId());
        v.getModel().getEntryRowEntity(E, 0).getDynamicObjectCollection("costsourceentity").clear();
        // On an unsaved bill, clicking a row whose sources were cleared rebuilds them from the
        // stored sources.
        v.clickRow(E, 0);
        assertEquals(14011L, v.getModel().getValue("sourceid", 0));
        BillView stored = BillView.open(FORM, 14023L);
        stored.getModel().getEntryRowEntity(E, 0).getDynamicObjectCollection("costsourceentity").clear();
        stored.clickRow(E, 0);
        // On stored bill 14023 the click does not rebuild, so the cleared sub-entry stays empty.
        assertEquals(0, stored.getModel().getEntryRowCount("costsourceentity"));
    }
}

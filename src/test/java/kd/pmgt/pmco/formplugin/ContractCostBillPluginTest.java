/*
 * Tests the contract cost allocation bill. It covers a new bill's default period, currency and
 * must-input settings, and fetching the settlement rows of the project and period with
 * autogetdata. It also covers clearing on a project or period change, splitting a settlement over
 * sub entry rows, exporting the rows to a workbook, picker filters and opening related views. The
 * assertions show fetched rows start as ContractCostHelper.loadSettleInfo builds them: nothing
 * split, and the unsplit amount equal to the settled amount.
 */
package kd.pmgt.pmco.formplugin;

import static kd.pmgt.pmco.formplugin.Demo.add;
import static kd.pmgt.pmco.formplugin.Demo.ids;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillView;

class ContractCostBillPluginTest {
    private static final String FORM = "pmco_contractcost";

    @BeforeEach
    void load() {
        Demo.load();
    }

    /** A new bill of project 8201 and period 8101 with the settlement rows fetched. */
    private static BillView fetched() {
        BillView v = BillView.open(FORM, null);
        v.getModel().setValue("project", 8201L);
        v.getModel().setValue("period", 8101L);
        v.invokeOperation("autogetdata");
        return v;
    }

    @Test
    void newBillTakesCurrentPeriodCurrencyAndMustInput() {
        assertNull(BillView.open(FORM, null).getModel().getValue("period"));
        LocalDate now = LocalDate.now();
        // The period stays empty until a period of the current year and month exists; a new bill
        // then takes it.
        add("<bd_period id='8990' periodyear='" + now.getYear() + "' periodnumber='" + now.getMonthValue() + "'/>");
        BillView v = BillView.open(FORM, null);
        assertEquals(8990L, v.getModel().getDataEntity().getLong("period"));
        assertEquals(5091L, v.getModel().getDataEntity().getLong("currency"));
        assertTrue(v.isMustInput("costdimension"));
        assertTrue(v.isMustInput("costitem"));
        // System parameter mustinputcostitem set to false for org 100 turns off the must-input of
        // both the dimension and the cost item.
        add("<pmbs_sysparam id='8991' app='pmbs' org='100' key='mustinputcostitem' value='false'/>");
        v = BillView.open(FORM, null);
        assertFalse(v.isMustInput("costdimension"));
        assertFalse(v.isMustInput("costitem"));
    }

    @Test
    void autoGetDataLoadsSettlementsOfProjectAndPeriod() {
        BillView v = fetched();
        IDataModel m = v.getModel();
        assertEquals(2, m.getEntryRowCount("entryentity"));
        assertEquals(8501L, m.getValue("settleid", 0));
        assertEquals(8402L, ((DynamicObject) m.getValue("contract", 1)).getPkValue());
        // Row 1's unsplit amount equals its settled 2000 because nothing is split yet, and the
        // header cost is zero.
        assertEquals(0, new java.math.BigDecimal("2000").compareTo((java.math.BigDecimal) m.getValue("unsplitamount", 1)));
        assertEquals(0, m.getDataEntity().getBigDecimal("costamt").signum());
    }

    @Test
    void judgeConditionTipsWhatIsMissing() {
        BillView v = BillView.open(FORM, null);
        v.invokeOperation("autogetdata");
        v.getModel().setValue("project", 8201L);
        v.invokeOperation("autogetdata");
        // From index 2 on, the records show the missing project tipped first and then the missing
        // period, and no rows load.
        assertEquals(List.of("tip: 请选择项目。", "tip: 请选择期间。"), v.getRecords().subList(2, 4));
        assertEquals(0, v.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void projectOrPeriodChangeClearsRowsAndCost() {
        BillView v = fetched();
        IDataModel m = v.getModel();
        // A split of 400 exists before the period change, yet the change empties the rows and sets
        // the cost to zero.
        v.invokeOperation("newsubentry");
        m.setValue("amount", 400, 0);
        m.setValue("period", 8102L);
        assertEquals(0, m.getEntryRowCount("entryentity"));
        assertEquals(0, m.getDataEntity().getBigDecimal("costamt").signum());
        // 8202 is under the new budget control, so it is refused and a tip is recorded.
        m.setValue("project", 8202L);
        assertNull(m.getValue("project"));
        assertTrue(v.getRecords().get(v.getRecords().size() - 1).startsWith("tip: 新预算控制项目项目已经按最新预算控制逻辑"));
    }

    @Test
    void subEntrySplitsSetSplitUnsplitAndCost() {
        BillView v = fetched();
        IDataModel m = v.getModel();
        v.invokeOperation("newsubentry");
        // Splits of 400 and 100.25 sum to 500.25, which becomes both the row's split amount and
        // the header cost. Unsplit is the settled amount minus the split, so 500.255 means the
        // stored settled amount is 1000.505. Deleting a split leaves one row and a cost of 400.
        m.setValue("amount", 400, 0);
        v.invokeOperation("newsubentry");
        m.setValue("amount", "100.25", 1);
        assertEquals("500.25", m.getValue("splitamount", 0).toString());
        assertEquals("500.255", m.getValue("unsplitamount", 0).toString());
        assertEquals("500.25", m.getValue("costamt").toString());
        v.invokeOperation("deletesubentry");
        assertEquals(1, m.getEntryRowCount("subentryentity"));
        assertEquals(0, m.getDataEntity().getBigDecimal("costamt").compareTo(new java.math.BigDecimal(400)));
    }

    @Test
    void newSubEntryNeedsSettlementRow() {
        BillView v = BillView.open(FORM, null);
        // With no settlement row selected the operation fails with a tip.
        assertFalse(v.invokeOperation("newsubentry").isSuccess());
        assertTrue(v.getRecords().contains("tip: 请选择一行合同结算明细。"));
    }

    @Test
    void exportWritesSettlementsAtCurrencyPrecision() throws Exception {
        BillView v = BillView.open(FORM, null);
        // An empty entry only tips. After fetching, currency 8091 sets the precision, so the
        // settled amount is written as 1000.51 and nothing split as 0.00.
        v.invokeOperation("exportsettledetail");
        assertTrue(v.getRecords().contains("tip: 当前分录无数据。"));
        v = fetched();
        v.getModel().setValue("currency", 8091L);
        v.invokeOperation("exportsettledetail");
        String url = v.getDownloads().get(0);
        assertTrue(url.endsWith("合同成本分摊-合同结算明细.xlsx"));
        // The download is a file url; cutting off the scheme gives the workbook's local path.
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(url.substring("file://".length())))) {
            XSSFSheet s = wb.getSheetAt(0);
            assertEquals(List.of("合同", "结算单号", "结算金额", "已拆分金额", "待拆分金额"), cells(s.getRow(0)));
            assertEquals(List.of("土建施工合同", "JS-8501", "1000.51", "0.00", "1000.51"), cells(s.getRow(1)));
            assertEquals("设计合同", s.getRow(2).getCell(0).getStringCellValue());
            // A header row plus the two settlement rows makes the last row index 2.
            assertEquals(2, s.getLastRowNum());
        }
    }

    /**
     * Cells are read as strings, so amounts are checked as the text written.
     */
    private static List<String> cells(Row row) {
        List<String> list = new ArrayList<>();
        row.forEach(c -> list.add(c.getStringCellValue()));
        return list;
    }

    @Test
    void pickersFilterAsCoded() {
        BillView v = fetched();
        // The contract picker of row 0 lists only 8401.
        assertEquals(List.of(8401L), ids(v.f7("contract", 0)));
        v.invokeOperation("newsubentry");
        assertEquals(List.of(8211L), ids(v.f7("budgetitem", 0)));
        // The cost item picker opens nothing until a dimension is chosen. Picking 8701 from the
        // header dimension list limits the items to 8711.
        assertNull(v.f7("costitem", 0));
        List<Object> dims = ids(v.f7("costdimension", -1));
        assertTrue(dims.contains(8701L) && !dims.contains(8702L));
        v.pick(8701L);
        assertEquals(List.of(8711L), ids(v.f7("costitem", 0)));
        // Without an org the dimension picker opens nothing, and tips for the missing dimension
        // and org are recorded.
        v.getModel().setValue("org", null);
        assertNull(v.f7("costdimension", -1));
        assertTrue(v.getRecords().containsAll(List.of("tip: 请选择成本维度。", "tip: 请选择业务组织。")));
    }

    @Test
    void viewDetailOpensContractBillAndProjectView() {
        BillView v = fetched();
        // Viewing the contract detail opens contract bill 8401 and viewing the project opens the
        // project form, in that order.
        v.viewDetail("contract");
        v.viewDetail("project");
        assertEquals("pmct_outcontract", v.getShownForms().get(0).getFormId());
        assertEquals("bd_project", v.getShownForms().get(1).getFormId());
        assertEquals(8401L, ((kd.bos.bill.BillShowParameter) v.getShownForms().get(0)).getPkId());
    }
}

/*
 * Drives the cost allocation bill "pmco_procostallocation" through a BillView over the demo data,
 * acting as the user would: each test sets fields through the model, answers the confirm prompts
 * with answerConfirm, and then checks the message records, entry rows, colours and amounts.
 * Setting a project raises a prompt that needs an answer; choosing a cost dimension then fills the
 * rows. The helper fetch runs that sequence. The helper last reads the newest record, and amt and
 * total read amounts as exact ints, so a fractional or empty amount fails the test instead of
 * being rounded.
 */
package kd.pmgt.pmco.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.bill.BillView;

class ProCostAllocationEditPluginTest {
    private BillView view;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        // The demo data is loaded before every test, and the bill is then opened with a null pk,
        // which gives a new bill rather than a stored one.
        Demo.load();
        view = BillView.open("pmco_procostallocation", null);
        model = view.getModel();
    }

    private void fetch() {
        model.setValue("project", 13002L);
        // The project change waits on this confirm; Yes keeps project 13002, while Cancel would
        // clear it, as the first test shows.
        view.answerConfirm(MessageBoxResult.Yes);
        // Setting the dimension starts the automatic fetch that fills "procostalldetail".
        model.setValue("costdimension", 13004L);
    }

    private String last() {
        List<String> r = view.getRecords();
        // This throws if the view has no records yet, because r.get(-1) is out of range on an
        // empty list.
        return r.get(r.size() - 1);
    }

    private int amt(String key, int row) {
        // intValueExact throws on a fractional part or an int overflow, and a null value fails on
        // unboxing.
        return ((BigDecimal) model.getValue(key, row)).intValueExact();
    }

    private int total() {
        return ((BigDecimal) model.getValue("totalcostamt")).intValueExact();
    }

    @Test
    void projectChangeNamesTheBillTakesTheCurrencyAndOkClearsDimensionAndRows() {
        model.setValue("project", 13002L);
        assertEquals("办公楼成本分摊方案", model.getDataEntity().getLocaleString("billname").getLocaleValue());
        assertEquals(13001L, model.getDataEntity().getLong("curreney"));
        assertEquals("confirm: 更换项目将清空现有数据，请确定继续？", last());
        // Cancel on the first choice of a project also clears the currency and the bill name that
        // the project had filled in.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertNull(model.getValue("project"));
        assertNull(model.getValue("curreney"));
        assertNull(model.getDataEntity().getLocaleString("billname").getLocaleValue());
        model.setValue("project", 13002L);
        view.answerConfirm(MessageBoxResult.Yes);
        model.setValue("costdimension", 13004L);
        model.setValue("billname", "自定方案");
        // Clearing the project on a bill that already has rows asks first; Cancel restores 13002
        // and keeps both rows.
        model.setValue("project", null);
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(13002L, model.getDataEntity().getLong("project"));
        assertEquals(2, model.getEntryRowCount("procostalldetail"));
        model.setValue("project", 14004L);
        // A bill name the user typed is kept when the project changes; only an empty name is
        // filled from the project.
        assertEquals("自定方案", model.getDataEntity().getLocaleString("billname").getLocaleValue());
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(model.getValue("costdimension"));
        assertEquals(0, model.getEntryRowCount("procostalldetail"));
        assertEquals(0, total());
    }

    @Test
    void dimensionFetchesAuditedSourcesLessWhatAuditedBillsAllocated() {
        fetch();
        assertEquals("success: 自动取数成功。", last());
        DynamicObject row = model.getEntryRowEntity("procostalldetail", 0);
        assertEquals(13011L, row.getLong("probudget"));
        assertEquals(13009L, row.getLong("costitem"));
        DynamicObject source = row.getDynamicObjectCollection("costsourceentity").get(0);
        assertEquals(13012L, source.getLong("sourceid"));
        assertEquals(300, source.getBigDecimal("sourcesplitedcost").intValueExact());
        assertEquals(700, source.getBigDecimal("sourcesplitcost").intValueExact());
        assertEquals(1200, amt("costamount", 0));
        // the unaudited perform row of the second budget is left out
        assertEquals(1, model.getEntryRowEntity("procostalldetail", 1).getDynamicObjectCollection("costsourceentity").size());
        // The total is row 0's 1200 plus row 1's 800, the amount the autoGetData test reads on row
        // 1.
        assertEquals(2000, total());
        // Rows alternate between two background colours, starting with white on row 0.
        assertEquals("#ffffff", view.getRowColor("procostalldetail", 0));
        assertEquals("#f6f7f9", view.getRowColor("procostalldetail", 1));
    }

    @Test
    void dimensionOrPeriodChangeOverRowsConfirmsFirstThenFetchesThePeriod() {
        fetch();
        model.setValue("costdimension", 13005L);
        assertEquals("confirm: 更换成本维度将清空现有数据，请确定继续？", last());
        view.answerConfirm(MessageBoxResult.Cancel);
        // Cancel keeps the rows and the old dimension
        assertEquals(13004L, model.getDataEntity().getLong("costdimension"));
        assertEquals(2000, total());
        // A period change over existing rows asks the same way the dimension change did.
        model.setValue("period", 13006L);
        assertEquals("confirm: 更换期间将清空现有数据，请确定继续？", last());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, model.getEntryRowEntity("procostalldetail", 0).getDynamicObjectCollection("costsourceentity").size());
        // the period's sources, less the 300 that the audited bill of dimension 13004 allocated
        assertEquals(1500, total());
    }

    @Test
    void autoGetDataNeedsProjectAndDimensionAndConfirmsOverRows() {
        // With no project the operation stops before fetching and only leaves a tip.
        assertFalse(view.invokeOperation("autogetdata").isSuccess());
        assertEquals("tip: 请选择项目。", last());
        model.setValue("project", 13002L);
        view.answerConfirm(MessageBoxResult.Yes);
        assertFalse(view.invokeOperation("autogetdata").isSuccess());
        assertEquals("tip: 请选择成本维度。", last());
        model.setValue("costdimension", 13004L);
        // A manual amount on row 1 means there are rows to lose, so autogetdata asks before
        // clearing them.
        model.setValue("costamount", 100, 1);
        assertFalse(view.invokeOperation("autogetdata").isSuccess());
        assertTrue(view.getRecords().contains("confirm: 自动取数将清空现有数据，请确定继续？"));
        view.answerConfirm(MessageBoxResult.Yes);
        // After Yes the fetch rebuilds row 1, so the manual 100 is replaced by the fetched 800.
        assertEquals(800, amt("costamount", 1));
        model.setValue("period", 13024L);
        view.answerConfirm(MessageBoxResult.Yes);
        // A period with no sources leaves a tip and an empty entry.
        assertEquals("tip: 暂无关联数据。", last());
        assertEquals(0, model.getEntryRowCount("procostalldetail"));
    }

    @Test
    void sourceSplitEditsRefuseANegativeRemainderElseSumUpToRowAndTotal() {
        fetch();
        // The source holds 300 allocated plus 700 open, 1000 in all; 1000 would leave 1000 − 300 −
        // 1000 = −300, so the edit is refused and 700 is restored.
        model.setValue("sourcesplitcost", 1000, 0);
        assertEquals("tip: 剩余金额不能为负数。", last());
        assertEquals(700, amt("sourcesplitcost", 0));
        model.setValue("sourcesplitcost", 400, 0);
        // 1000 − 300 − 400 leaves 300; row 0 drops from 1200 to 1200 − 700 + 400 = 900, and the
        // total from 2000 to 1700.
        assertEquals(300, amt("sourceremindcost", 0));
        assertEquals(900, amt("costamount", 0));
        assertEquals(1700, total());
        model.setValue("costamount", 100, 1);
        // Editing the row amount directly also re-sums the total: 900 + 100 = 1000.
        assertEquals(1000, total());
    }

    @Test
    void costItemPickerListsTheBudgetsItemsElseTheDimensions() {
        fetch();
        // Row 0 carries a budget, so its picker lists only that budget's items; row 1 falls back
        // to the dimension's items.
        assertEquals(List.of(13009L), ids(view.f7("costitem", 0)));
        assertEquals(List.of(13008L, 13009L), ids(view.f7("costitem", 1)));
    }

    /**
     * The ids are sorted so that the comparison does not depend on the order the picker lists its
     * rows in.
     */
    private static List<Long> ids(List<DynamicObject> rows) {
        return rows.stream().map(o -> o.getLong("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void sourceNumberLinkOpensTheSourceBillInView() {
        fetch();
        view.clickHyperlink("sourcenumber", 0);
        // The shown form prints as formId, status, target and pk, so this checks that the contract
        // opens read-only in a new main tab.
        assertEquals("pmct_outcontract VIEW MainNewTabPage pk=13013", view.getShownForms().get(0).toString());
    }
}

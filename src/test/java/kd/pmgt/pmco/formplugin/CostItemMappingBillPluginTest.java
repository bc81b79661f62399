/*
 * Drives the pmco_budgetmapcost bill through BillView, with demo data reloaded before each test. A
 * new bill gets its project through the project picker, and that pick fills the costsplitdetails
 * entry as a tree of budget rows. The tests then cover several cases: a second project is refused,
 * stored rows are merged and kept in step through save and submit, budget, dimension and cost item
 * cascade into each other, pickers filter and tip, and some rows can't be deleted. Each test opens
 * its own view, so no form state is carried between tests.
 */
package kd.pmgt.pmco.formplugin;

import static kd.pmgt.pmco.formplugin.Demo.ids;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;

class CostItemMappingBillPluginTest {
    private static final String FORM = "pmco_budgetmapcost";

    @BeforeEach
    void load() {
        Demo.load();
    }

    /**
     * Opens an unsaved bill (null key) and opens the header project picker with row -1. It then
     * picks the given project, so the view comes back with the entry already built for it.
     */
    private static BillView newBill(Object project) {
        BillView v = BillView.open(FORM, null);
        v.f7("project", -1);
        v.pick(project);
        return v;
    }

    private static DynamicObjectCollection rows(BillView v) {
        return v.getModel().getEntryEntity("costsplitdetails");
    }

    /**
     * Reads a base-data field of an entry row as its id; the tests use it for costitem,
     * costdimension and probudget.
     */
    private static long id(DynamicObject row, String key) {
        return row.getLong(key);
    }

    @Test
    void pickedProjectBuildsTreeFromBudgets() {
        // Project 9001 yields four rows. Row 0 is the non-leaf parent 9011, rows 1 and 2 sit under
        // it with cost items 9031 and 9032, and row 3 is budget 9013 with no cost item.
        BillView v = newBill(9001L);
        DynamicObjectCollection rows = rows(v);
        assertEquals(4, rows.size());
        assertEquals(9011L, rows.get(0).getLong("id"));
        assertFalse(rows.get(0).getBoolean("isleaf"));
        assertEquals(List.of(9031L, 9032L), List.of(id(rows.get(1), "costitem"), id(rows.get(2), "costitem")));
        assertEquals(9011L, rows.get(1).getLong("pid"));
        assertEquals("建安工程", rows.get(1).getString("parentbudget"));
        assertEquals(9041L, id(rows.get(2), "costdimension"));
        assertEquals(9013L, id(rows.get(3), "probudget"));
        assertNull(rows.get(3).getDynamicObject("costitem"));
        // Row 1 is drawn grey (#f6f7f9) while rows 0 and 3 stay white, so the test pins which rows
        // get the shaded background on a new bill.
        assertEquals("#f6f7f9", v.getRowColor("costsplitdetails", 1));
        assertEquals("#ffffff", v.getRowColor("costsplitdetails", 0));
        assertEquals("#ffffff", v.getRowColor("costsplitdetails", 3));
    }

    @Test
    void projectMappedElsewhereIsRefused() {
        BillView v = newBill(9001L);
        // A second pick on the same bill, this time project 9002, is refused with an error. The
        // header keeps 9001 and the four rows built for it stay.
        v.f7("project", -1);
        v.pick(9002L);
        assertTrue(v.getRecords().contains("error: 此项目已存在与成本项的映射数据，请在已有记录上编辑。"));
        assertEquals(9001L, v.getModel().getDataEntity().getLong("project"));
        assertEquals(4, rows(v).size());
    }

    @Test
    void storedBillMergesSavedRowsAndRefreshesOnSave() {
        // Stored bill 9500 opens with three rows: first a row carrying cost item 9032, then its
        // saved rows 9501 and 9502.
        BillView v = BillView.open(FORM, 9500L);
        DynamicObjectCollection rows = rows(v);
        assertEquals(3, rows.size());
        assertEquals(9032L, id(rows.get(0), "costitem"));
        assertEquals(List.of(9501L, 9502L), List.of(rows.get(1).getLong("id"), rows.get(2).getLong("id")));
        assertEquals("#f6f7f9", v.getRowColor("costsplitdetails", 0));
        // Save leaves the row count at three and turns row 0 white. Every stored row then has
        // issave set.
        assertTrue(v.invokeOperation("save").isSuccess());
        assertEquals(3, rows(v).size());
        assertEquals("#ffffff", v.getRowColor("costsplitdetails", 0));
        DynamicObjectCollection stored = ORM.load(FORM, 9500L).getDynamicObjectCollection("costsplitdetails");
        assertEquals(3, stored.size());
        assertTrue(stored.stream().allMatch(r -> r.getBoolean("issave")));
        // Submit keeps the three rows and moves billstatus to B.
        assertTrue(v.invokeOperation("submit").isSuccess());
        assertEquals(3, rows(v).size());
        assertEquals("B", v.getModel().getValue("billstatus"));
    }

    @Test
    void editsOfBudgetDimensionAndCostItem() {
        BillView v = newBill(9001L);
        IDataModel m = v.getModel();
        // Clearing the dimension on row 1 also clears that row's cost item.
        m.setValue("costdimension", null, 1);
        assertNull(m.getValue("costitem", 1));
        // Setting dimension 9041 on row 3 leaves row 1 reading 9041, while the parent row 0 still
        // has no dimension.
        m.setValue("costdimension", 9041L, 3);
        assertEquals(9041L, id(rows(v).get(1), "costdimension"));
        assertNull(m.getValue("costdimension", 0));
        v.invokeOperation("newentry");
        // A new row given only budget 9012 takes the parent name, pid 9011, leaf flag true and
        // dimension 9041 from that budget's place in the tree.
        m.setValue("probudget", 9012L, 4);
        DynamicObject row = rows(v).get(4);
        assertEquals(List.of("建安工程", 9011L, true), List.of(row.getString("parentbudget"), row.getLong("pid"), row.getBoolean("isleaf")));
        assertEquals(9041L, id(row, "costdimension"));
        v.invokeOperation("newentry");
        // A new row given only cost item 9033 gets budget 9012, dimension 9041 and pid 9011 filled
        // in from that item.
        m.setValue("costitem", 9033L, 5);
        row = rows(v).get(5);
        assertEquals(List.of(9012L, 9041L, 9011L), List.of(id(row, "probudget"), id(row, "costdimension"), row.getLong("pid")));
    }

    @Test
    void pickersFilterAndTip() {
        BillView v = BillView.open(FORM, null);
        // Each picker returns null and records a tip while what it depends on is empty. The budget
        // picker needs the project, the dimension picker needs the org, and the cost-item picker
        // needs the dimension and then the budget.
        assertNull(v.f7("probudget", -1));
        assertTrue(v.getRecords().contains("tip: 请选择项目。"));
        v.getModel().setValue("org", null);
        assertNull(v.f7("costdimension", -1));
        assertTrue(v.getRecords().contains("tip: 请选择业务组织。"));
        v = newBill(9001L);
        assertNull(v.f7("costitem", 0));
        assertTrue(v.getRecords().contains("tip: 请选择成本维度。"));
        v.invokeOperation("newentry");
        v.getModel().setValue("costdimension", 9041L, 4);
        v.getModel().setValue("probudget", null, 4);
        assertNull(v.f7("costitem", 4));
        assertTrue(v.getRecords().contains("tip: 请选择预算项。"));
        // Once everything is set, the cost-item picker on row 1 lists 9031 and 9033, and the
        // budget picker on row 4 lists 9012 and 9013.
        assertEquals(List.of(9031L, 9033L), ids(v.f7("costitem", 1)));
        assertEquals(List.of(9012L, 9013L), ids(v.f7("probudget", 4)));
        // Choosing cost item 9031 on row 4 narrows that row's budget picker to 9013 alone.
        v.getModel().setValue("costitem", 9031L, 4);
        assertEquals(List.of(9013L), ids(v.f7("probudget", 4)));
        assertTrue(ids(v.f7("costdimension", 1)).contains(9041L));
    }

    @Test
    void deleteNewEntryAndClose() {
        BillView v = BillView.open(FORM, 9500L);
        // Deleting row 1 of the stored bill is refused with a tip.
        v.clickRow("costsplitdetails", 1);
        assertFalse(v.invokeOperation("deleteentry").isSuccess());
        assertTrue(v.getRecords().contains("tip: 标准预算项映射的成本项信息不可删除。"));
        // Row 2 can be deleted, which leaves two rows.
        v.clickRow("costsplitdetails", 2);
        assertTrue(v.invokeOperation("deleteentry").isSuccess());
        assertEquals(2, rows(v).size());
        // A row added afterwards starts with dimension 9041, and close reports true.
        v.invokeOperation("newentry");
        assertEquals(9041L, id(rows(v).get(2), "costdimension"));
        assertTrue(v.close());
    }
}

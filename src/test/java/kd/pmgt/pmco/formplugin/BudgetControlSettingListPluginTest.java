/*
 * Checks that a bill opened from the budget control setting list carries the id from the list's
 * project.id filter, both as a custom parameter and as its project. It carries none when there is
 * no filter or when the filter value is empty.
 */
package kd.pmgt.pmco.formplugin;

import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;

class BudgetControlSettingListPluginTest {
    @BeforeEach
    void load() {
        Demo.load();
    }

    @Test
    void newBillCarriesTheFilteredProjectOnly() {
        ListView v = ListView.open("pmco_budgetctrlsetting");
        BillView bill = v.newBill();
        assertNull(bill.getFormShowParameter().getCustomParam("project"));
        assertNull(bill.getModel().getValue("project"));
        v.setFilter("project.id", "5001");
        bill = v.newBill();
        assertEquals("5001", bill.getFormShowParameter().getCustomParam("project"));
        assertEquals(5001L, bill.getModel().getDataEntity().getLong("project"));
        v.setFilter("project.id", "");
        assertNull(v.newBill().getFormShowParameter().getCustomParam("project"));
    }
}

package kd.pmgt.pmco.formplugin;

import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;

class BudgetControlSettingListPluginTest {
    @BeforeEach
    void load() {
        Demo.load();
    }

    @Test
    void newBillCarriesTheFilteredProjectOnly() {
        ListView v = ListView.open("pmco_budgetctrlsetting");
        assertNull(v.newBill().getCustomParam("project"));
        v.setFilter("project.id", "5001");
        assertEquals("5001", v.newBill().getCustomParam("project"));
        v.setFilter("project.id", "");
        assertNull(v.newBill().getCustomParam("project"));
    }
}

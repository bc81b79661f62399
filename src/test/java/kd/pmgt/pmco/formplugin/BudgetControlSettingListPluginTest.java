package kd.pmgt.pmco.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

class BudgetControlSettingListPluginTest {
    @BeforeEach
    void load() {
        ORM.reset();
        ORM.loadDataFile(Path.of("stubs/example/demo.xml"));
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

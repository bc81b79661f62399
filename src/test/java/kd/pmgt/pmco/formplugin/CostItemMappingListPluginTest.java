/*
 * Opens the pmco_budgetmapcost list and clicks the project-name hyperlink of two listed bills.
 * Bill 9500 shows the pmba_projectkanban form in a new main tab with proAppId 9601. Clicking bill
 * 9510 leaves the list of shown forms at one entry.
 */
package kd.pmgt.pmco.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;

class CostItemMappingListPluginTest {
    @BeforeEach
    void load() {
        Demo.load();
    }

    @Test
    void projectNameOpensKanbanOfAuditedApproval() {
        ListView v = ListView.open("pmco_budgetmapcost");
        List<DynamicObject> rows = v.search();
        v.clickHyperlink("project_name", indexOf(rows, 9500L));
        assertEquals(1, v.getShownForms().size());
        FormShowParameter p = v.getShownForms().get(0);
        assertEquals("pmba_projectkanban", p.getFormId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals(9601L, p.getCustomParam("proAppId"));
        v.clickHyperlink("project_name", indexOf(rows, 9510L));
        assertEquals(1, v.getShownForms().size());
    }

    /**
     * Returns the list index of a primary key, and fails the test when the key is not listed. The
     * long autoboxes to Long, so equals matches only Long keys.
     */
    private static int indexOf(List<DynamicObject> rows, long pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getPkValue().equals(pk)) {
                return i;
            }
        }
        throw new AssertionError("not listed: " + pk);
    }
}

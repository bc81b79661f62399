/*
 * Checks the pmco_payapplycostsplit list. Its filter pickers offer dimension 11031 but not 11032,
 * and projects 11011 and 11012.
 */
package kd.pmgt.pmco.formplugin;

import static kd.pmgt.pmco.formplugin.Demo.ids;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;

class PayApplyCostSplitListPluginTest {
    @BeforeEach
    void load() {
        Demo.load();
    }

    @Test
    void filterPickersKeepToPermittedOrgsAndSystemType() {
        ListView v = ListView.open("pmco_payapplycostsplit");
        List<Object> dims = ids(v.f7("costdimension.name"));
        assertTrue(dims.contains(11031L) && !dims.contains(11032L));
        assertEquals(List.of(11011L, 11012L), ids(v.f7("project.id")));
    }

    @Test
    void searchWithUnpermittedOrgListsNothing() {
        ListView v = ListView.open("pmco_payapplycostsplit");
        // An org filter that includes 11001 lists nothing and records exactly one error.
        v.setFilter("org.id", 100L, 11001L);
        assertTrue(v.search().isEmpty());
        assertEquals(List.of("error: 当前选中组织无“付款申请成本归集与分摊”查看权限，请重新选择组织或授权。"), v.getRecords());
        // With org 100 alone, the search lists bills 11301 and 11311 and adds no record.
        v.setFilter("org.id", 100L);
        assertEquals(List.of(11301L, 11311L), ids(v.search()));
        assertEquals(1, v.getRecords().size());
    }
}

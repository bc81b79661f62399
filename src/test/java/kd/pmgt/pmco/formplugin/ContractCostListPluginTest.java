/*
 * Checks that the cost-dimension filter picker on the pmco_contractcost list, after a fresh
 * demo-data load, offers dimension 8701 but not 8702.
 */
package kd.pmgt.pmco.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;

class ContractCostListPluginTest {
    @BeforeEach
    void load() {
        Demo.load();
    }

    @Test
    void costDimensionFilterListsPermittedOrgsOnly() {
        // The picker rows are reduced to primary keys, so membership is tested by id and not by
        // row object.
        List<Object> ids = ListView.open("pmco_contractcost").f7("costdimension.name").stream().map(DynamicObject::getPkValue).toList();
        assertTrue(ids.contains(8701L));
        assertFalse(ids.contains(8702L));
    }
}

/*
 * Searches the cost split list: with no filter it returns both stored bills, 14020 and 14023, in
 * that order; filtering on "org.id" 14001 leaves only 14023.
 */
package kd.pmgt.pmco.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;

class ProCostSplitListPluginTest {
    @Test
    void searchListsEveryOrgWithoutOrgFilterElseThatOrgOnly() {
        Demo.load();
        ListView v = ListView.open("pmco_procostsplit");
        assertEquals(List.of(14020L, 14023L), v.search().stream().map(DynamicObject::getPkValue).toList());
        v.setFilter("org.id", 14001L);
        assertEquals(List.of(14023L), v.search().stream().map(DynamicObject::getPkValue).toList());
    }
}

/*
 * Resolves the cost items of one project budget through two sources tried in turn, then narrows
 * them by cost dimension. The audited budget-to-cost mapping bill of the project is read first.
 * The cost items listed on the budget's standard budget item are used only when that mapping
 * yields nothing. Each step replaces the working set only when it finds something.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class CostItemHelper {

    /**
     * Cost items of a project budget: those mapped to it in the project's audited pmco_budgetmapcost,
     * else those of its standard budget item; narrowed to the cost dimension when any of them is in it.
     */
    public static Set<Long> getCostItemsByProBudget(long proBudgetId, long projectId, long costDimensionId) {
        Set<Long> costItems = new HashSet<>();
        QFilter qFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        qFilter.and("project", "=", projectId);
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle("pmco_budgetmapcost", "id", new QFilter[]{qFilter});
        if (mapping != null) {
            mapping = BusinessDataServiceHelper.loadSingle(mapping.getPkValue(), "pmco_budgetmapcost");
            // Rows lacking a budget or a cost item are dropped before getPkValue is read. Primary
            // keys are compared as parsed longs.
            costItems = mapping.getDynamicObjectCollection("costsplitdetails").stream()
                    .filter(o -> o.getDynamicObject("probudget") != null && o.getDynamicObject("costitem") != null)
                    .filter(o -> Long.parseLong(o.getDynamicObject("probudget").getPkValue().toString()) == proBudgetId)
                    .map(o -> Long.parseLong(o.getDynamicObject("costitem").getPkValue().toString()))
                    .collect(Collectors.toSet());
        }
        // The exists check keeps the loadSingle below from returning null and the chained
        // getDynamicObject from failing.
        if (costItems.isEmpty() && QueryServiceHelper.exists("pmas_projectbudget", proBudgetId)) {
            DynamicObject budgetItem = BusinessDataServiceHelper.loadSingle(proBudgetId, "pmas_projectbudget")
                    .getDynamicObject("budgetitem");
            if (budgetItem != null) {
                budgetItem = BusinessDataServiceHelper.loadSingle(budgetItem.getPkValue(), "pmbs_budgetitem");
                // The costitem field is a multi-select collection; each element's fbasedataid
                // holds the referenced cost item.
                costItems = budgetItem.getDynamicObjectCollection("costitem").stream()
                        .map(o -> Long.parseLong(o.getDynamicObject("fbasedataid").getPkValue().toString()))
                        .collect(Collectors.toSet());
            }
        }
        if (!costItems.isEmpty()) {
            qFilter = new QFilter("id", "in", costItems);
            qFilter.and("costdimension", "=", costDimensionId);
            DynamicObject[] inDimension = BusinessDataServiceHelper.load("pmbs_costitem", "id", new QFilter[]{qFilter});
            // When no item is in the dimension, the unnarrowed set is returned. For example, items
            // {1,2,3} with only 2 in the dimension give {2}, while none in it gives {1,2,3}.
            if (inDimension.length > 0) {
                costItems = Arrays.stream(inDimension).map(o -> Long.parseLong(o.getPkValue().toString()))
                        .collect(Collectors.toSet());
            }
        }
        // This set is empty when neither source yields a cost item.
        return costItems;
    }
}

/*
 * Passes the list's project filter on to a bill opened from the list. beforeShowBill reads the
 * project.id control filter and, when its first value is a non-empty string, sets it as the
 * "project" custom parameter that the edit plugin's afterCreateNewData reads.
 */
package kd.pmgt.pmco.formplugin;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.pmgt.pmco.formplugin.base.AbstractPmcoListPlugin;

/**
 * description: 项目预算控制维度
 *
 */
public class BudgetControlSettingListPlugin extends AbstractPmcoListPlugin {
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billParam = e.getParameter();
        ControlFilters controlFilter = this.getControlFilters();
        List<Object> project = controlFilter.getFilter("project.id");
        // When several projects are filtered, only the first value is used.
        if (project != null && project.size() > 0) {
            if (StringUtils.isNotEmpty((String) project.get(0))) {
                billParam.setCustomParam("project", project.get(0));
            }
        }
    }
}

// Stand-in for the platform class kd.bos.list.plugin.AbstractListPlugin: base of list plug-ins; the host fires the list events, which do nothing here.
package kd.bos.list.plugin;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;

public class AbstractListPlugin extends AbstractFormPlugin {
    public ControlFilters getControlFilters() {
        return ((ListView) getView()).getControlFilters();
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
    }
}

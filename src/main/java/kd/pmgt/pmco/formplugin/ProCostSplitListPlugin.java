/*
 * Removes the main organisation filter from the list query when the control filters hold no org.id
 * entry.
 */
package kd.pmgt.pmco.formplugin;

import kd.bos.form.events.SetFilterEvent;
import kd.pmgt.pmco.formplugin.base.AbstractPmcoListPlugin;

public class ProCostSplitListPlugin extends AbstractPmcoListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        if (getControlFilters().getFilter("org.id").size() == 0) {
            e.setMainOrgQFilter(null);
        }
    }
}

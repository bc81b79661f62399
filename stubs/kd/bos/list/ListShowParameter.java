// Stand-in for the platform class kd.bos.list.ListShowParameter: a list or picker to show: the entity it lists, its filters, single or multi choice.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** Nothing here is in use or disabled, so the list shows all that pass the filters. */
    public void setShowUsed(boolean showUsed) {
    }

    /** Nothing here is unapproved base data, so the list shows all that pass the filters. */
    public void setShowApproved(boolean showApproved) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    @Override
    public String toString() {
        return super.toString() + " list " + billFormId + (multiSelect ? " multi" : "") + " " + listFilterParameter.getQFilters();
    }
}

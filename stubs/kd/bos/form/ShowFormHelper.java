// Stand-in for the platform class kd.bos.form.ShowFormHelper: builds the show parameter of a list picker.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A picker listing formId's stored objects; f7Style is not used here. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(formId);
        p.setMultiSelect(isMultiSelect);
        return p;
    }
}

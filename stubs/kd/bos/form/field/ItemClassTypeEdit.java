// Stand-in for the platform class kd.bos.form.field.ItemClassTypeEdit: the control of an itemclasstype field: the entity types offered.
package kd.bos.form.field;

import java.util.List;

import kd.bos.mvc.form.FormView;

public class ItemClassTypeEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public ItemClassTypeEdit(String key, FormView view) {
        super(key, view);
    }

    /**
     * Only stored here; the platform sends the items to the client.
     */
    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}

// Stand-in for the platform class kd.bos.form.field.ItemClassEdit: the picker of an itemclass field (the entity comes from its type field).
package kd.bos.form.field;

import kd.bos.mvc.form.FormView;

public class ItemClassEdit extends BasedataEdit {
    public ItemClassEdit(String key, FormView view) {
        super(key, view);
    }
}

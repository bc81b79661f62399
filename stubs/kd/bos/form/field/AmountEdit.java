// Stand-in for the platform class kd.bos.form.field.AmountEdit: the control of an amount field.
package kd.bos.form.field;

import kd.bos.mvc.form.FormView;

public class AmountEdit extends FieldEdit {
    public AmountEdit(String key, FormView view) {
        super(key, view);
    }
}

// Stand-in for the platform class kd.bos.form.field.TextEdit: the control of a text field (clickable).
package kd.bos.form.field;

import kd.bos.mvc.form.FormView;

public class TextEdit extends FieldEdit {
    public TextEdit(String key, FormView view) {
        super(key, view);
    }
}

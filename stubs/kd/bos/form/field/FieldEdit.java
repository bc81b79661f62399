// Stand-in for the platform class kd.bos.form.field.FieldEdit: the control of a field: its property and must-input state.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {
    public FieldEdit(String key, FormView view) {
        super(key, view);
    }

    public DynamicProperty getProperty() {
        return view.getEntityType().findPropertyDeep(key);
    }

    public void setMustInput(boolean mustInput) {
        view.setMustInput(key, mustInput);
    }
}

// Stand-in for the platform class kd.bos.form.field.BasedataEdit: the control of a picker (F7) field, with its select and view-detail listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

    public BasedataEdit(String key, FormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    /** Host: the listeners a picker goes to. */
    public List<BeforeF7SelectListener> getF7Listeners() {
        return f7Listeners;
    }

    /** Host: the listeners of "view detail". */
    public List<BeforeF7ViewDetailListener> getViewDetailListeners() {
        return viewDetailListeners;
    }
}

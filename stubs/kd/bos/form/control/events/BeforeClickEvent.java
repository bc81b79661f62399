// Stand-in for the platform class kd.bos.form.control.events.BeforeClickEvent: a click about to happen on a control; cancelling stops it.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeClickEvent extends EventObject {
    private boolean cancel;

    public BeforeClickEvent(Object control) {
        super(control);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

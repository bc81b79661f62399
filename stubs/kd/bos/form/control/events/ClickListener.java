// Stand-in for the platform class kd.bos.form.control.events.ClickListener: gets a control's clicks (beforeClick may cancel).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent e) {
    }

    default void click(EventObject e) {
    }
}

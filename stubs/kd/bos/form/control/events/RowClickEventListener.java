// Stand-in for the platform class kd.bos.form.control.events.RowClickEventListener: gets an entry grid's row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) {
    }
}

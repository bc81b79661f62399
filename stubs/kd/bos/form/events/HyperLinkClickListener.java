// Stand-in for the platform class kd.bos.form.events.HyperLinkClickListener: gets hyperlink clicks on an entry grid's cells.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}

// Stand-in for the platform class kd.bos.form.field.events.BeforeF7SelectListener: gets a picker field's F7 before its list is shown.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}

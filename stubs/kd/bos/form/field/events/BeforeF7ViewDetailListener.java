// Stand-in for the platform class kd.bos.form.field.events.BeforeF7ViewDetailListener: gets "view detail" of a picker field's value.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}

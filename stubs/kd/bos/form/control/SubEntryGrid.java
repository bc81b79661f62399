// Stand-in for the platform class kd.bos.form.control.SubEntryGrid: the grid of a sub-entry (rows of the parent entry's current row).
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class SubEntryGrid extends EntryGrid {
    public SubEntryGrid(String key, FormView view) {
        super(key, view);
    }
}

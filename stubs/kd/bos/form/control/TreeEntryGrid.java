// Stand-in for the platform class kd.bos.form.control.TreeEntryGrid: the grid of a tree entry (rows linked by pid).
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class TreeEntryGrid extends EntryGrid {
    public TreeEntryGrid(String key, FormView view) {
        super(key, view);
    }

    /** The stand-in shows rows as a flat list, so there is nothing to fold or unfold. */
    public void setCollapse(boolean collapse) {
    }
}

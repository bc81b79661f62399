// Stand-in for the platform class kd.bos.form.control.EntryState: the state of an entry grid: its selected rows.
package kd.bos.form.control;

public class EntryState {
    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}

// Stand-in for the platform class kd.bos.form.control.events.RowClickEvent: a click on an entry grid row.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    private final int row;

    public RowClickEvent(Object grid, int row) {
        super(grid);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}

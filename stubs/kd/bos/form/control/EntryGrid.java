// Stand-in for the platform class kd.bos.form.control.EntryGrid: the grid of an entry: columns, selected rows, listeners, row colours and cell styles.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selected;

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** Host: the listeners of hyperlink clicks. */
    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    /** Host: the listeners of row clicks. */
    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    /** The columns: a field control for each field of the rows (not id, not sub-entries). */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (DynamicProperty p : view.getEntityType().findPropertyDeep(key).getItemType().getProperties()) {
            if (!"id".equals(p.getName()) && !"pid".equals(p.getName()) && !"entry".equals(p.getFieldType())) {
                items.add(view.getControl(p.getName()));
            }
        }
        return items;
    }

    /** The rows selected (those still there), or the current row when none was selected. */
    public int[] getSelectRows() {
        int count = view.getModel().getEntryRowCount(key);
        if (selected == null) {
            int current = view.getModel().getEntryCurrentRowIndex(key);
            return current < 0 ? new int[0] : new int[]{current};
        }
        return Arrays.stream(selected).filter(i -> i < count).toArray();
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    public void selectRows(int row) {
        selectRows(row, true);
    }

    /** Selects the row (alone, or added to the selection) and makes it the entry's current row. */
    public void selectRows(int row, boolean clearOthers) {
        selected = clearOthers || selected == null ? new int[]{row} : Arrays.copyOf(selected, selected.length + 1);
        selected[selected.length - 1] = row;
        view.getModel().setEntryCurrentRowIndex(key, row);
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            view.setRowColor(key, row, color);
        }
    }

    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle s : styles) {
            view.record("cellstyle: " + key + "@" + s.getRow() + "." + s.getFieldKey() + " fore=" + s.getForeColor());
        }
    }

    public void setMustInput(String fieldKey, boolean mustInput) {
        view.setMustInput(fieldKey, mustInput);
    }
}

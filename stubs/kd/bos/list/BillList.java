// Stand-in for the platform class kd.bos.list.BillList: the rows grid of a bill list, with the row last clicked.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private ListSelectedRow current;

    public BillList(ListView view) {
        super("billlistap", view);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current;
    }

    /** Host: the row the user clicked. */
    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        current = row;
    }

    public String getBillFormId() {
        return ((ListView) view).getBillFormId();
    }
}

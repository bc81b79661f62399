// Stand-in for the platform class kd.bos.entity.datamodel.ListSelectedRowCollection: the rows chosen in a list, in order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}

// Stand-in for the platform class kd.bos.bill.OperationStatus: whether a shown form adds, edits or views.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}

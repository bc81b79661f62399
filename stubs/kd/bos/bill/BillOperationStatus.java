// Stand-in for the platform class kd.bos.bill.BillOperationStatus: the state a bill is shown in, from its billstatus.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT;

    public int getValue() {
        return ordinal();
    }
}

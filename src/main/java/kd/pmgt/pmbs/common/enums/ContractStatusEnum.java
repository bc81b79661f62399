package kd.pmgt.pmbs.common.enums;

/**
 * Contract statuses, by the number of their pmct_contractstatus row.
 */
public enum ContractStatusEnum {
    /**
     * Values are pmct_contractstatus numbers; ContractHelper filters statuses by them, not by id.
     */
    INDRAFT("INDRAFT"), INAUDIT("INAUDIT"), APPROVED("APPROVED"), CLOSED("CLOSED");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

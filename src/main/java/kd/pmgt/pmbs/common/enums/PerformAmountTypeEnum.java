package kd.pmgt.pmbs.common.enums;

/**
 * Amount type (performamttype) of a budget perform row.
 */
public enum PerformAmountTypeEnum {
    /**
     * The value is the stored performamttype code, matched as text.
     */
    OTHER("other");

    private final String value;

    PerformAmountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

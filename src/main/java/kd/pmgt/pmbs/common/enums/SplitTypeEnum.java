package kd.pmgt.pmbs.common.enums;

/**
 * Budget split type (splittype) of a project status bill.
 */
public enum SplitTypeEnum {
    /**
     * The value is the stored splittype code of total amount splitting.
     */
    TOTALAMTSPLIT("totalamtsplit");

    private final String value;

    SplitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.pmgt.pmbs.common.enums;

/**
 * Source type of a project budget (sourcetype): income or expense.
 */
public enum BudgetSourceTypeEnum {
    /**
     * Values are upper-case codes matched exactly against the stored sourcetype.
     */
    IN("IN"), OUT("OUT");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

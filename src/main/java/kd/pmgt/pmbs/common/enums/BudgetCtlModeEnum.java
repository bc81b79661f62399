package kd.pmgt.pmbs.common.enums;

/**
 * Control mode of an external budget (budgetcontrolmode).
 */
public enum BudgetCtlModeEnum {
    /**
     * Stored code of the mode; renaming the constant is harmless, changing the text is not.
     */
    CONTROLANDOCCUPY("controlandoccupy");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

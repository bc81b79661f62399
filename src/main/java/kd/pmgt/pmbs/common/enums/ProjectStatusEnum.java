package kd.pmgt.pmbs.common.enums;

/**
 * Project statuses: the id of their pmas_projectstatus row and a readable value.
 */
public enum ProjectStatusEnum {
    /**
     * The id is the status row's key as text, so it must parse as a long for filters.
     */
    FINANCIAL_CLOSE("5", "financialclose");

    private final String id;
    private final String value;

    ProjectStatusEnum(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}

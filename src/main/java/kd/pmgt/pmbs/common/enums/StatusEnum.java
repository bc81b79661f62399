package kd.pmgt.pmbs.common.enums;

/**
 * Bill status (billstatus): A saved, C audited.
 */
public enum StatusEnum {
    /**
     * Codes are single letters; CHECKED picks audited bills in queries.
     */
    TEMPSAVE("A"), CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

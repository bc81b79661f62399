package kd.pmgt.pmbs.common.enums;

/**
 * Pay direction of a fund item; stored upper-cased (paydirection "OUT").
 */
public enum PayDirectionEnum {
    /**
     * Lower-case here but stored upper-cased; upper-case it before comparing.
     */
    OUT("out");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

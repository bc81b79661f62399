package kd.pmgt.pmbs.common.enums;

/**
 * Payment type (paymenttype) of a payment application row.
 */
public enum ContractPayTypeEnum {
    /**
     * The value is the stored paymenttype code, not a display name.
     */
    PREPAYMENT("prepayment");

    private final String value;

    ContractPayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

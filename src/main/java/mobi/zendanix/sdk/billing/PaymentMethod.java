package mobi.zendanix.sdk.billing;

/**
 * 支付方式。
 */
public enum PaymentMethod {
    CHINA_MOBILE, CHINA_UNICOM_WO_STORE, EGAME;

    /**
     * @return 可由 valueOf 读回的值
     */
    public String getValue() {
        return name();
    }
}

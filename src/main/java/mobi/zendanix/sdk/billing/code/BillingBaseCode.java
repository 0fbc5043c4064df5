/*
 * A billing point holding its pay code and its fee in yuan, both filled by Gson.
 */
package mobi.zendanix.sdk.billing.code;

/**
 * 计费点：编号与金额（元）。
 */
public class BillingBaseCode {

    private String payCode;
    private double fee;

    public String getPayCode() {
        return payCode;
    }

    public double getFee() {
        return fee;
    }
}

/*
 * Init reply: adds customer service text and a comma-separated list of PaymentMethod names, such
 * as "EGAME" or "CHINA_MOBILE,EGAME", to the result code.
 */
package mobi.zendanix.sdk.billing.request.response;

import mobi.zendanix.sdk.server.ServerResponse;

/**
 * 计费初始化的应答。
 */
public class BillingResponse extends ServerResponse {

    private String customeServiceInfo;

    /**
     * 逗号分隔的 PaymentMethod 名称
     */
    private String availableMethods;

    public String getCustomeServiceInfo() {
        return customeServiceInfo;
    }

    public String getAvailableMethods() {
        return availableMethods;
    }
}

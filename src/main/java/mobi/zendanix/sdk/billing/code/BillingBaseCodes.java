/*
 * Gson target for billing_codes.json; codes is null if the JSON omits it.
 */
package mobi.zendanix.sdk.billing.code;

import java.util.List;

/**
 * billing_codes.json 的内容。
 */
public class BillingBaseCodes {

    private List<BillingBaseCode> codes;

    public List<BillingBaseCode> getCodes() {
        return codes;
    }
}

/*
 * Gson target for an SMS billing asset; codes is null when the JSON lacks it.
 */
package mobi.zendanix.sdk.billing.sms;

import java.util.List;

/**
 * 短信计费点资源文件的内容。
 */
public class SMSBillingCodes {

    private List<SMSBillingCode> codes;

    public List<SMSBillingCode> getCodes() {
        return codes;
    }
}

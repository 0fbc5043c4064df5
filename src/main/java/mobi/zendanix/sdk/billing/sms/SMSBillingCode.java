/*
 * Adds to a billing point the SMS number and text whose sending pays it; Gson fills the inherited
 * fields as well.
 */
package mobi.zendanix.sdk.billing.sms;

import mobi.zendanix.sdk.billing.code.BillingBaseCode;

/**
 * 短信计费点：发往 number 的短信内容 content。
 */
public class SMSBillingCode extends BillingBaseCode {

    private String number;
    private String content;

    public String getNumber() {
        return number;
    }

    public String getContent() {
        return content;
    }
}

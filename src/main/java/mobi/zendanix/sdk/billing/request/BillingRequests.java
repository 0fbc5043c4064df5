/*
 * Builds the two billing requests: init, whose reply parses into a BillingResponse, and result,
 * whose reply is a plain ServerResponse. Parameters go out in the order they are put, because
 * ServerRequest keeps them in a LinkedHashMap.
 */
package mobi.zendanix.sdk.billing.request;

import mobi.zendanix.sdk.billing.BillingSDK;
import mobi.zendanix.sdk.billing.PaymentMethod;
import mobi.zendanix.sdk.billing.code.BillingBaseCode;
import mobi.zendanix.sdk.billing.request.response.BillingResponse;
import mobi.zendanix.sdk.server.ServerRequest;
import mobi.zendanix.sdk.server.ServerResponse;

public class BillingRequests {

    public static ServerRequest buildInitRequest(BillingSDK sdk) {
        // Null values such as an unreadable IMSI are sent as empty strings, because makeRequest
        // replaces null with "".
        return new ServerRequest("/billing/init", BillingResponse.class)
                .put("extCode", sdk.getExtCode())
                .put("channel", sdk.getmChannel())
                .put("imsi", sdk.getCore().getDeviceInfo().getImsi());
    }

    public static ServerRequest buildResultRequest(BillingSDK sdk, PaymentMethod method,
                                                   BillingBaseCode code) {
        // fee goes through String.valueOf, so a 2-yuan code is sent as fee=2.0.
        return new ServerRequest("/billing/result", ServerResponse.class)
                .put("method", method.getValue())
                .put("payCode", code.getPayCode())
                .put("fee", String.valueOf(code.getFee()))
                .put("extCode", sdk.getExtCode());
    }
}

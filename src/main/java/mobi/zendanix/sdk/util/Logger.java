/*
 * Logs errors under the tag ZendaNixSDK; String.valueOf turns a null message into "null".
 */
package mobi.zendanix.sdk.util;

import android.util.Log;

public class Logger {

    public static void e(Throwable throwable) {
        Log.e("ZendaNixSDK", String.valueOf(throwable.getMessage()), throwable);
    }
}

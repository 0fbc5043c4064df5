/*
 * Reads device identifiers through the context it was built with, querying the system again on
 * each call.
 */
package mobi.zendanix.sdk.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import mobi.zendanix.sdk.util.Logger;

/**
 * 设备信息。
 */
public class DeviceInfo {

    private Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * @return SIM 卡的 IMSI，无法读取时为 null
     */
    public String getImsi() {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getSubscriberId needs phone-state permission and throws SecurityException without
            // it; that failure, or any other, is logged and gives null, and the call also returns
            // null when no SIM is available.
            return tm.getSubscriberId();
        } catch (Exception ex) {
            Logger.e(ex);
            return null;
        }
    }
}

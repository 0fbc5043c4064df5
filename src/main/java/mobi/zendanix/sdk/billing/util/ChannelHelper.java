/*
 * Reads the channel id from channel.txt and trims surrounding whitespace, so "ch01\n" gives
 * "ch01"; a missing file gives null.
 */
package mobi.zendanix.sdk.billing.util;

import android.content.Context;

import mobi.zendanix.sdk.ZendaNixSDK;

public class ChannelHelper {

    /**
     * @return 资源文件 channel.txt 中的渠道号，不存在时为 null
     */
    public static String getChannel(Context context) {
        String channel = ZendaNixSDK.getInstance(context).getAsset("channel.txt");
        return channel == null ? null : channel.trim();
    }
}

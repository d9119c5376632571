/*
 * Holds a preference key string and the four head-icon drawable ids, in index order.
 */
package com.fc.share.data;

import com.feiniaokc.fc.R;

public class ProtocolConfig {
    public static String protocolKey ="fnkcshowProtocol";

    public static final int[] headIconIds = new int[] {
            R.drawable.icon_head_1,
            R.drawable.icon_head_2,
            R.drawable.icon_head_3,
            R.drawable.icon_head_4,
    };

}

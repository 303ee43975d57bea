// Stand-in for the legacy Tapjoy SDK (ad/offer service, not had here): the connect call does nothing.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
    }
}

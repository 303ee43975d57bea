// Stand-in for the Samsung Pay SDK's SamsungPay (payment service, not had here). This device has
// no Samsung Pay, so the status is always "not supported" (0).
package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;

public class SamsungPay {

    public static final int SPAY_NOT_SUPPORTED = 0;

    public SamsungPay(Context context, PartnerInfo partnerInfo) {
    }

    public void getSamsungPayStatus(StatusListener listener) {
        listener.onSuccess(SPAY_NOT_SUPPORTED, null);
    }
}

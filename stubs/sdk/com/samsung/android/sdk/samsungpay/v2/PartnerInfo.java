// Stand-in for the Samsung Pay SDK's PartnerInfo (payment service, not had here).
package com.samsung.android.sdk.samsungpay.v2;

public class PartnerInfo {

    private final String serviceId;

    public PartnerInfo(String serviceId) {
        this.serviceId = serviceId;
    }
}

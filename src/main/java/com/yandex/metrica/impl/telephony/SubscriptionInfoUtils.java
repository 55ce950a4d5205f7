/*
 * Turns the device's active SIM subscriptions into SubscriptionSimInfo records carrying mobile
 * country code, network code, data-roaming flag and carrier name. getActiveSubscriptions fetches
 * the raw list through SystemServiceAccessor and maps each entry in order. On API 29 and later the
 * codes come from SubscriptionInfoCompat, and below that from the int getters.
 */
package com.yandex.metrica.impl.telephony;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.SubscriptionInfo;

import com.yandex.metrica.DoNotInline;

import java.util.ArrayList;
import java.util.List;

@TargetApi(23)
@DoNotInline
public final class SubscriptionInfoUtils {
    /**
     * The constructor is private, so this is the only instance.
     */
    public static final SubscriptionInfoUtils INSTANCE;

    static {
        SubscriptionInfoUtils subscriptionInfoUtils;
        subscriptionInfoUtils = new SubscriptionInfoUtils();
        INSTANCE = subscriptionInfoUtils;
    }

    private SubscriptionInfoUtils() {
    }

    public static final List<SubscriptionSimInfo> getActiveSubscriptions(Context context) {
        List<SubscriptionSimInfo> result;
        List list = (List) SystemServiceAccessor.getSystemService(TelephonyServiceGetter.INSTANCE, context, "telephony_subscription_service", "getting active subcription info list", "SubscriptionManager");
        // If the accessor yields null, the method returns an empty list rather than null.
        if (list != null) {
            List<SubscriptionSimInfo> subscriptions = new ArrayList<>(CollectionUtils.LIST_UTILS.collectionSizeOrDefault(list, 10));
            for (SubscriptionInfo subscriptionInfo : (Iterable<SubscriptionInfo>) list) {
                Integer mnc;
                Integer mcc;
                if (SystemServiceAccessor.isAtLeastApi(29)) {
                    mcc = SubscriptionInfoCompat.getMcc(subscriptionInfo);
                } else {
                    mcc = Integer.valueOf(subscriptionInfo.getMcc());
                }
                if (SystemServiceAccessor.isAtLeastApi(29)) {
                    mnc = SubscriptionInfoCompat.getMnc(subscriptionInfo);
                } else {
                    mnc = Integer.valueOf(subscriptionInfo.getMnc());
                }
                // Any getDataRoaming value other than 1 maps to false.
                boolean dataRoaming = subscriptionInfo.getDataRoaming() == 1;
                CharSequence carrierName = subscriptionInfo.getCarrierName();
                // A null carrier name stays null instead of becoming the string "null".
                subscriptions.add(new SubscriptionSimInfo(mcc, mnc, dataRoaming, carrierName != null ? carrierName.toString() : null));
            }
            result = subscriptions;
        } else {
            result = CollectionUtils.LIST_UTILS.emptyList();
        }
        return result;
    }
}

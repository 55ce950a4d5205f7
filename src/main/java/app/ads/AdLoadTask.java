/*
 * Runnable that starts an interstitial ad load with the context, ad unit id, request and listener
 * captured at construction. run converts the request with toInternalRequest and passes it, with
 * the listener, to h on an a00 built from the context and ad unit id.
 */
package app.ads;

import android.content.Context;

import adcore.AbstractAdRequest;

import com.google.android.gms.internal.ads.a00;
import com.google.android.gms.internal.ads.l70;

public final class AdLoadTask
        implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequest request;
    public final InterstitialLoadListener listener;

    public AdLoadTask(Context context,
                      String adUnitId,
                      AdRequest request,
                      InterstitialLoadListener listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String adUnitId = this.adUnitId;
        final AbstractAdRequest request = this.request;
        final InterstitialLoadListener listener = this.listener;
        try {
            new a00(
                    context,
                    adUnitId).h(request.toInternalRequest(), listener);
        } catch (IllegalStateException e) {
            l70.c(context)
                    .a(e, "AdManagerInterstitialAd.load");
        }
    }
}

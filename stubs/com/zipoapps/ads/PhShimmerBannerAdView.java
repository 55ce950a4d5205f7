// Stand-in for the zipoapps PremiumHelper SDK's banner view (not on Maven Central): the place a banner
// ad would load into. Ads never fill here, so it stays an empty view that takes no space.
package com.zipoapps.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class PhShimmerBannerAdView extends FrameLayout {
    public PhShimmerBannerAdView(Context context) {
        this(context, null);
    }

    public PhShimmerBannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }
}

// Stand-in for the Google Mobile Ads SDK (AdMob), which is not rebuilt here: nothing is initialized.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}

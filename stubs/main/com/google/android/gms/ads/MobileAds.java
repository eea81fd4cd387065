// Stand-in for Google Mobile Ads, which is not served here and is not rebuilt: initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}

// Stand-in for the Unity Ads SDK, which is not rebuilt here: it shows no ad and writes one log
// line per call.
package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

public class UnityAds {

    public static void show(Activity activity) {
        Log.i("UnityAds", "show: no ad SDK here, nothing shown");
    }
}

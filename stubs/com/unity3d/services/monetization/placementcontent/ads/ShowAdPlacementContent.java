// Stand-in for Unity's monetization SDK: a video ad that shows nothing and logs.
package com.unity3d.services.monetization.placementcontent.ads;

import android.app.Activity;
import android.util.Log;

import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class ShowAdPlacementContent extends PlacementContent {
    public ShowAdPlacementContent(String placementId) {
        super(placementId, "SHOW_AD");
    }

    /**
     * Ignores the listener; Unity reports start and finish.
     */
    public void show(Activity activity, Object listener) {
        Log.i("UnityMonetization", "shown " + placementId);
    }
}

// Stand-in for Unity's monetization SDK, which is not rebuilt here: every placement is ready once
// initialized, and holds an ad that shows nothing.
package com.unity3d.services.monetization;

import android.app.Activity;

import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class UnityMonetization {
    private static boolean initialized;

    /**
     * Never calls the listener; Unity reports ready placements to it.
     */
    public static void initialize(Activity activity, String gameId, Object listener, boolean testMode) {
        initialized = true;
    }

    public static boolean isReady(String placementId) {
        return initialized;
    }

    public static PlacementContent getPlacementContent(String placementId) {
        return new ShowAdPlacementContent(placementId);
    }
}

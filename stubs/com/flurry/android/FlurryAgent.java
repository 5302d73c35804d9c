// Stand-in for the Flurry analytics SDK, which is not rebuilt here: no session, nothing is sent.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    public static class Builder {
        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
            return this;
        }

        /**
         * Installs no uncaught-exception handler, unlike Flurry.
         */
        public void build(Context context, String apiKey) {
        }
    }
}

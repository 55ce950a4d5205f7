// Stand-in for the User Messaging Platform's ConsentDebugSettings (user-messaging-platform, not served):
// the geography a test device pretends to be in. The stand-in asks no consent in any geography, so the
// setting changes nothing.
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    /** The geographies a test device can pretend to be in. */
    public @interface DebugGeography {
        int DEBUG_GEOGRAPHY_DISABLED = 0;
        int DEBUG_GEOGRAPHY_EEA = 1;
        int DEBUG_GEOGRAPHY_NOT_EEA = 2;
    }

    private ConsentDebugSettings() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setDebugGeography(int debugGeography) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}

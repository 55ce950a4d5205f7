// Stand-in for the User Messaging Platform's ConsentDebugSettings (user-messaging-platform, not served):
// the geography a test device pretends to be in. The stand-in asks no consent in any geography, so the
// setting changes nothing.
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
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

// Stand-in for the User Messaging Platform's ConsentRequestParameters (user-messaging-platform, not
// served). The stand-in's answer doesn't depend on them (see ConsentDebugSettings).
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}

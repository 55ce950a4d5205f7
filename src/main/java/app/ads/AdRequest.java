/*
 * Builder methods write parameters and keywords into the requestData inherited from
 * AbstractBuilder and return the builder for chaining; build then wraps the builder in an
 * AdRequest.
 */
package app.ads;

import android.text.TextUtils;

import adcore.AbstractAdRequest;

import java.util.List;

public final class AdRequest
        extends AbstractAdRequest {
    /**
     * Private, so Builder.build is the only way to create a request; the builder goes straight to
     * the superclass constructor.
     */
    private AdRequest(Builder builder) {
        super(builder);
    }


    public static final class Builder
            extends AbstractAdRequest.AbstractBuilder {
        public Builder addParameter(
                String key,
                String value) {
            requestData.putParameter(key, value);
            return this;
        }

        // Joins the values into one comma-separated parameter; a null list is ignored.
        public Builder addParameterList(String key,
                                        List<String> values) {
            if (values != null) {
                // Example: values [a, b] under key k store the single parameter k with value a,b;
                // an empty list stores an empty string.
                requestData.putParameter(key, TextUtils.join(",", values));
            }
            return this;
        }

        public Builder addKeyword(String keyword) {
            requestData.putKeyword(keyword);
            return this;
        }

        @Override
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}

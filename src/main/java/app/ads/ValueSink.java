/*
 * Callback that receives one string key and its string value per call.
 */
package app.ads;

public interface ValueSink {
    void accept(
            String key,
            String value);
}

/*
 * A static helper that cannot be instantiated; each record is a single info-level log line.
 */
package analytics;

import android.util.Log;

/** Records a tap that sends the user out of the app to a system settings page. */
public final class AnalyticsHelper {
    private AnalyticsHelper() {
    }

    public static void trackClick() {
        Log.i("AnalyticsHelper", "click to a system settings page");
    }
}

package ids;

import com.zentarel.backup.restore.R;

/** The app's one holder of view ids that the Java screens look up. */
public final class ViewIds {
    private ViewIds() {
    }
}

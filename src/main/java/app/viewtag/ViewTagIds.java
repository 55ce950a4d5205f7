/*
 * Holds the resource id used as the key for item tags on views.
 */
package app.viewtag;

import com.zentarel.backup.restore.R;

public final class ViewTagIds {
   public static final int viewTagId = R.id.view_tag;
}

/*
 * Attaches an ItemTag to a view under a keyed tag id, leaving its plain tag untouched.
 */
package app.viewtag;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ViewExtensionsKt {
   public static final void setItemTag(View view, ItemTag tag) {
      Intrinsics.checkNotNullParameter(view, "<this>");
      view.setTag(ViewTagIds.viewTagId, tag);
   }
}

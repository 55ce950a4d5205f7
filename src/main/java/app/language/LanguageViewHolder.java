/*
 * A RecyclerView row that shows one language's name and flag, plus a tick when that name matches
 * the language stored in preferences. The constructor inflates the row and finds its three views.
 * It also builds a DelayHelper and a PreferenceManager from the row's context and installs a click
 * handler. bind must run before any click, because the click action reads currentItem, which only
 * bind sets. On click, the handler passes an action to the DelayHelper with a delay of 0, and that
 * action later sends the item's name, as a string, to the listener.
 */
package app.language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentarel.backup.restore.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import listener.LanguageChangeListener;

import model.LanguageItem;

import prefs.PreferenceManager;

import delay.DelayHelper;

public final class LanguageViewHolder extends RecyclerView.ViewHolder {
   /**
    * Read when the click action runs, not when the row is clicked; a click before the first bind
    * makes select throw the uninitialized-property exception.
    */
   private LanguageItem currentItem;
   private TextView nameText;
   private ImageView flagImage;
   private ImageView tickImage;
   /**
    * Both are assigned in the constructor; their getters throw if either field is null.
    */
   public DelayHelper delay;
   public PreferenceManager pref;

   public LanguageViewHolder(LayoutInflater inflater, final ViewGroup parent, final LanguageChangeListener callBackListener) {
      // attachToRoot is false because RecyclerView attaches the row itself; the parent only
      // supplies layout params.
      super(inflater.inflate(R.layout.language_item_layout, parent, false));
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      Intrinsics.checkNotNullParameter(parent, "parent");
      Intrinsics.checkNotNullParameter(callBackListener, "callBackListener");
      // findViewById returns null for an id missing from the layout; bind null-checks nameText
      // directly and the two images through checkNotNull inside try blocks.
      this.nameText = this.itemView.findViewById(R.id.tv_Name);
      this.flagImage = this.itemView.findViewById(R.id.flagImage);
      this.tickImage = this.itemView.findViewById(R.id.tick_img);
      Context context = this.itemView.getContext();
      Intrinsics.checkNotNullExpressionValue(context, "itemView.context");
      this.setDelay(new DelayHelper(context));
      context = this.itemView.getContext();
      Intrinsics.checkNotNullExpressionValue(context, "itemView.context");
      this.setPref(new PreferenceManager(context));
      this.itemView.setOnClickListener(new OnClickListener() {
         public final void onClick(View view) {
            // Hands the clicked language to the listener once the delay has run
            class SelectLanguageAction extends Lambda implements Function0 {
               final LanguageViewHolder holder;
               final LanguageChangeListener listener;

               SelectLanguageAction(LanguageViewHolder holder, LanguageChangeListener listener) {
                  super(0);
                  this.holder = holder;
                  this.listener = listener;
               }

               public final void select() {
                  LanguageChangeListener target = this.listener;
                  LanguageItem item = this.holder.currentItem;
                  if (item == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("currentItem");
                     item = null;
                  }

                  // String.valueOf turns a null name into the text "null" instead of throwing.
                  target.onLanguageSelected(String.valueOf(item.getName()));
               }

               @Override
               public Object invoke() {
                  this.select();
                  return Unit.INSTANCE;
               }
            }

            DelayHelper delay = LanguageViewHolder.this.getDelay();
            SelectLanguageAction action = new SelectLanguageAction(LanguageViewHolder.this, callBackListener);
            // The holder is captured here but currentItem is read only when the action runs, so a
            // rebind in between selects the newer item.
            delay.postDelayed(0L, action);
         }
      });
   }

   /**
    * Each of the three view updates has its own try block, so a failure in one is printed and the
    * others still run.
    */
   public final void bind(LanguageItem obj, int position) {
      Intrinsics.checkNotNullParameter(obj, "obj");
      this.currentItem = obj;
      // With a null name the text view is not touched.
      if (obj.getName() != null) {
         try {
            TextView nameView = this.nameText;
            if (nameView != null) {
               nameView.setText(obj.getName());
            }
         } catch (Exception e) {
            System.out.println(e.toString());
         }
      }

      try {
         ImageView flagView = this.flagImage;
         // Throws if the flag view was not found; the catch below prints the error and goes on to
         // the tick.
         Intrinsics.checkNotNull(flagView);
         flagView.setImageResource(obj.getFlagResId());
      } catch (Exception e) {
         System.out.println(e.toString());
      }

      // The tick marks the language currently saved in the preferences
      try {
         // Both sides go through String.valueOf, so null on either side compares as "null": a null
         // stored language and a null item name both become "null" and the tick is shown.
         if (String.valueOf(this.getPref().getLanguage()).equals(String.valueOf(obj.getName()))) {
            ImageView tickView = this.tickImage;
            Intrinsics.checkNotNull(tickView);
            tickView.setVisibility(View.VISIBLE);
         } else {
            ImageView tickView = this.tickImage;
            Intrinsics.checkNotNull(tickView);
            tickView.setVisibility(View.GONE);
         }
      } catch (Exception e) {
         System.out.println(e.toString());
      }
   }

   public final DelayHelper getDelay() {
      DelayHelper value = this.delay;
      if (value == null) {
         // This call always throws, so the null assignment after it is never reached.
         Intrinsics.throwUninitializedPropertyAccessException("delay");
         value = null;
      }

      return value;
   }

   public final PreferenceManager getPref() {
      PreferenceManager value = this.pref;
      if (value == null) {
         Intrinsics.throwUninitializedPropertyAccessException("pref");
         value = null;
      }

      return value;
   }

   /**
    * Rejects null, so after construction a getter fails only if the public field is set to null
    * directly.
    */
   public final void setDelay(DelayHelper value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.delay = value;
   }

   public final void setPref(PreferenceManager value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.pref = value;
   }
}

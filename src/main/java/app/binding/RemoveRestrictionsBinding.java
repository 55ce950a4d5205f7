/*
 * Binds the views of the activity_remove_restrictions layout to seven typed, final fields plus a
 * private root. The inflate methods inflate the layout and pass the result to bind, or bind can be
 * called directly on an already inflated view. bind either returns a complete instance or throws
 * at the first missing ID.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zentarel.backup.restore.R;
import com.zipoapps.ads.PhShimmerBannerAdView;

import views.ViewFinder;

public final class RemoveRestrictionsBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final PhShimmerBannerAdView banner;

  /**
   * This layout's back control uses the ID btn_back, not the btn_back_Backup ID used by the
   * transfer screens.
   */
  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final Button btnGrantAllowRunInBackground;

  @NonNull
  public final Button btnGrantBatteryOptimization;

  @NonNull
  public final Button btnGrantOverlay;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private RemoveRestrictionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull PhShimmerBannerAdView banner, @NonNull ImageView btnBack,
      @NonNull Button btnGrantAllowRunInBackground,
      @NonNull Button btnGrantBatteryOptimization, @NonNull Button btnGrantOverlay,
      @NonNull LinearLayout toolbar, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.banner = banner;
    this.btnBack = btnBack;
    this.btnGrantAllowRunInBackground = btnGrantAllowRunInBackground;
    this.btnGrantBatteryOptimization = btnGrantBatteryOptimization;
    this.btnGrantOverlay = btnGrantOverlay;
    this.toolbar = toolbar;
    this.tvTitle = tvTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the caller must place getRoot() itself.
   */
  @NonNull
  public static RemoveRestrictionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null whenever attachToParent is true, since addView is called on it.
   */
  @NonNull
  public static RemoveRestrictionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, because an attached inflate returns the parent rather than this layout's
    // root, and then attaches by hand if asked.
    View root = inflater.inflate(R.layout.activity_remove_restrictions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Casts each view to its declared type, so a view of a different type throws ClassCastException.
   * rootView must be a ConstraintLayout for the cast in the return.
   */
  @NonNull
  public static RemoveRestrictionsBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // A null lookup leaves this block through break, skipping the return, so the lines after the
    // block run only on a missing view.
    missingId: {
      id = R.id.banner;
      PhShimmerBannerAdView banner = (PhShimmerBannerAdView) ViewFinder.find(rootView, id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageView btnBack = (ImageView) ViewFinder.find(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnGrantAllowRunInBackground;
      Button btnGrantAllowRunInBackground = (Button) ViewFinder.find(rootView, id);
      if (btnGrantAllowRunInBackground == null) {
        break missingId;
      }

      id = R.id.btnGrantBatteryOptimization;
      Button btnGrantBatteryOptimization = (Button) ViewFinder.find(rootView, id);
      if (btnGrantBatteryOptimization == null) {
        break missingId;
      }

      id = R.id.btnGrantOverlay;
      Button btnGrantOverlay = (Button) ViewFinder.find(rootView, id);
      if (btnGrantOverlay == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = (LinearLayout) ViewFinder.find(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = (TextView) ViewFinder.find(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned non-null.
      return new RemoveRestrictionsBinding((ConstraintLayout) rootView, banner, btnBack,
          btnGrantAllowRunInBackground, btnGrantBatteryOptimization, btnGrantOverlay, toolbar,
          tvTitle);
    }
    // id holds the ID of the lookup that failed. For example, a missing btnGrantOverlay leaves id
    // at that ID, and getResourceName turns it into the name shown in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

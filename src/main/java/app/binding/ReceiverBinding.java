/*
 * Binds the views of the activity_receiver layout to 15 typed, final fields plus a private root.
 * Both inflate methods inflate the layout and pass the result to bind. bind can also be called
 * directly on an already inflated view. bind looks up every view in a fixed order and either
 * returns a complete instance or throws at the first missing ID.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.zentarel.backup.restore.R;
import com.zipoapps.ads.PhShimmerBannerAdView;

import views.ViewFinder;

public final class ReceiverBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView animationViewIcon;

  @NonNull
  public final PhShimmerBannerAdView banner;

  @NonNull
  public final ImageView btnBackBackup;

  /**
   * Here the send control is a plain Button, so bind casts that ID to Button rather than CardView.
   */
  @NonNull
  public final Button btnSendFile;

  /**
   * Declared as a CardView for this layout, and bind casts connectionLayout to that type.
   */
  @NonNull
  public final CardView connectionLayout;

  @NonNull
  public final CardView cvWifiOnOff;

  @NonNull
  public final RelativeLayout deviceScanningLayout;

  @NonNull
  public final LinearLayout hideLayout;

  @NonNull
  public final RecyclerView rvDeviceList;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final TextView tvConnectionStatus;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvWifiDirect;

  @NonNull
  public final LinearLayout visibleLayout;

  @NonNull
  public final Switch wifiScanningSwitch;

  /**
   * Private, so the only way to get an instance is bind, which passes only non-null views.
   */
  private ReceiverBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView animationViewIcon, @NonNull PhShimmerBannerAdView banner,
      @NonNull ImageView btnBackBackup, @NonNull Button btnSendFile,
      @NonNull CardView connectionLayout, @NonNull CardView cvWifiOnOff,
      @NonNull RelativeLayout deviceScanningLayout, @NonNull LinearLayout hideLayout,
      @NonNull RecyclerView rvDeviceList, @NonNull LinearLayout toolbar,
      @NonNull TextView tvConnectionStatus, @NonNull TextView tvTitle,
      @NonNull TextView tvWifiDirect, @NonNull LinearLayout visibleLayout,
      @NonNull Switch wifiScanningSwitch) {
    this.rootView = rootView;
    this.animationViewIcon = animationViewIcon;
    this.banner = banner;
    this.btnBackBackup = btnBackBackup;
    this.btnSendFile = btnSendFile;
    this.connectionLayout = connectionLayout;
    this.cvWifiOnOff = cvWifiOnOff;
    this.deviceScanningLayout = deviceScanningLayout;
    this.hideLayout = hideLayout;
    this.rvDeviceList = rvDeviceList;
    this.toolbar = toolbar;
    this.tvConnectionStatus = tvConnectionStatus;
    this.tvTitle = tvTitle;
    this.tvWifiDirect = tvWifiDirect;
    this.visibleLayout = visibleLayout;
    this.wifiScanningSwitch = wifiScanningSwitch;
  }

  /**
   * Returns the root that bind received, already typed as ConstraintLayout.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root has no parent-derived layout parameters until the caller
   * adds it somewhere.
   */
  @NonNull
  public static ReceiverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent with a null parent fails at addView, so the two arguments must agree.
   */
  @NonNull
  public static ReceiverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when attaching is requested, because LayoutInflater returns the
    // parent rather than the new view when it attaches. addView then attaches the layout's own
    // root.
    View root = inflater.inflate(R.layout.activity_receiver, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup is cast to its declared widget type, so a view of another type under the same ID
   * raises ClassCastException instead of the missing-view error. rootView must be a
   * ConstraintLayout for the final cast.
   */
  @NonNull
  public static ReceiverBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // A null lookup breaks out of this block and skips the return. The code after the block
    // therefore runs only when some view is missing.
    missingId: {
      // The order of these lookups decides which ID is reported when more than one view is
      // missing.
      id = R.id.animation_viewIcon;
      LottieAnimationView animationViewIcon = (LottieAnimationView) ViewFinder.find(rootView, id);
      if (animationViewIcon == null) {
        break missingId;
      }

      id = R.id.banner;
      PhShimmerBannerAdView banner = (PhShimmerBannerAdView) ViewFinder.find(rootView, id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.btn_back_Backup;
      ImageView btnBackBackup = (ImageView) ViewFinder.find(rootView, id);
      if (btnBackBackup == null) {
        break missingId;
      }

      id = R.id.btnSendFile;
      Button btnSendFile = (Button) ViewFinder.find(rootView, id);
      if (btnSendFile == null) {
        break missingId;
      }

      id = R.id.connectionLayout;
      CardView connectionLayout = (CardView) ViewFinder.find(rootView, id);
      if (connectionLayout == null) {
        break missingId;
      }

      id = R.id.cvWifiOnOff;
      CardView cvWifiOnOff = (CardView) ViewFinder.find(rootView, id);
      if (cvWifiOnOff == null) {
        break missingId;
      }

      id = R.id.deviceScanning_layout;
      RelativeLayout deviceScanningLayout = (RelativeLayout) ViewFinder.find(rootView, id);
      if (deviceScanningLayout == null) {
        break missingId;
      }

      id = R.id.hideLayout;
      LinearLayout hideLayout = (LinearLayout) ViewFinder.find(rootView, id);
      if (hideLayout == null) {
        break missingId;
      }

      id = R.id.rvDeviceList;
      RecyclerView rvDeviceList = (RecyclerView) ViewFinder.find(rootView, id);
      if (rvDeviceList == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = (LinearLayout) ViewFinder.find(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvConnectionStatus;
      TextView tvConnectionStatus = (TextView) ViewFinder.find(rootView, id);
      if (tvConnectionStatus == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = (TextView) ViewFinder.find(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvWifiDirect;
      TextView tvWifiDirect = (TextView) ViewFinder.find(rootView, id);
      if (tvWifiDirect == null) {
        break missingId;
      }

      id = R.id.visibleLayout;
      LinearLayout visibleLayout = (LinearLayout) ViewFinder.find(rootView, id);
      if (visibleLayout == null) {
        break missingId;
      }

      id = R.id.wifiScanningSwitch;
      Switch wifiScanningSwitch = (Switch) ViewFinder.find(rootView, id);
      if (wifiScanningSwitch == null) {
        break missingId;
      }

      // Runs only after all 15 lookups succeed. The cast of rootView happens only at this point.
      return new ReceiverBinding((ConstraintLayout) rootView, animationViewIcon, banner,
          btnBackBackup, btnSendFile, connectionLayout, cvWifiOnOff, deviceScanningLayout,
          hideLayout, rvDeviceList, toolbar, tvConnectionStatus, tvTitle, tvWifiDirect, visibleLayout,
          wifiScanningSwitch);
    }
    // id was last set by the lookup that returned null. For example, a missing tvWifiDirect leaves
    // id at that ID, and getResourceName gives its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning a binding with null fields, so every public field of a returned
    // instance is non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the views of the activity_transfer layout to 15 typed, final fields plus a private root.
 * Both inflate methods inflate the layout and then call bind, and bind can also take an already
 * inflated root. bind looks up each view in a fixed order and either returns a complete instance
 * or throws at the first missing ID. Unlike the file-transfer binding, it requires no
 * deviceScanning_layout, restIcon or contact text views.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public final class TransferBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView animationViewIcon;

  @NonNull
  public final PhShimmerBannerAdView banner;

  @NonNull
  public final ImageView btnBackBackup;

  /**
   * The send control is a CardView in this layout, so clicks are handled on the card.
   */
  @NonNull
  public final CardView btnSendFile;

  @NonNull
  public final LinearLayout connectionLayout;

  @NonNull
  public final CardView cvWifiOnOff;

  @NonNull
  public final LinearLayout deviceListLayout;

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
   * Private, so only bind builds instances, and it does so only after every lookup returned a
   * view.
   */
  private TransferBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView animationViewIcon, @NonNull PhShimmerBannerAdView banner,
      @NonNull ImageView btnBackBackup, @NonNull CardView btnSendFile,
      @NonNull LinearLayout connectionLayout, @NonNull CardView cvWifiOnOff,
      @NonNull LinearLayout deviceListLayout, @NonNull LinearLayout hideLayout,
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
    this.deviceListLayout = deviceListLayout;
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
   * Returns the root that bind received, typed as ConstraintLayout.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no parent-derived layout parameters until the caller
   * adds it.
   */
  @NonNull
  public static TransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true with a null parent fails at addView, so a parent is required whenever
   * attaching.
   */
  @NonNull
  public static TransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, because an attached inflate returns the parent instead of the inflated
    // root. The root is attached by hand afterwards so bind still receives it.
    View root = inflater.inflate(R.layout.activity_transfer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each view is cast to its declared type, so a view of another type raises ClassCastException
   * rather than the missing-view error. rootView must itself be a ConstraintLayout.
   */
  @NonNull
  public static TransferBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // Any null lookup breaks out of this block, skipping the return, so the code after the block
    // runs only when a view is missing.
    missingId: {
      // The fixed order decides which ID is named when several views are missing, since the first
      // absent one stops the lookups.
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
      CardView btnSendFile = (CardView) ViewFinder.find(rootView, id);
      if (btnSendFile == null) {
        break missingId;
      }

      id = R.id.connectionLayout;
      LinearLayout connectionLayout = (LinearLayout) ViewFinder.find(rootView, id);
      if (connectionLayout == null) {
        break missingId;
      }

      id = R.id.cvWifiOnOff;
      CardView cvWifiOnOff = (CardView) ViewFinder.find(rootView, id);
      if (cvWifiOnOff == null) {
        break missingId;
      }

      id = R.id.device_list_layout;
      LinearLayout deviceListLayout = (LinearLayout) ViewFinder.find(rootView, id);
      if (deviceListLayout == null) {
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

      // Runs only after all 15 lookups succeed. rootView is cast to ConstraintLayout only here.
      return new TransferBinding((ConstraintLayout) rootView, animationViewIcon, banner,
          btnBackBackup, btnSendFile, connectionLayout, cvWifiOnOff, deviceListLayout, hideLayout,
          rvDeviceList, toolbar, tvConnectionStatus, tvTitle, tvWifiDirect, visibleLayout,
          wifiScanningSwitch);
    }
    // id still holds the ID that returned null. For example, a missing rvDeviceList leaves id at
    // that ID, and getResourceName turns it into the full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning a binding with null fields, so every field of a returned
    // instance is non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

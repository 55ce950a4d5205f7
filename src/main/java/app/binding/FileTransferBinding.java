/*
 * Binds the views of the activity_file_transfer layout to typed, final fields, so callers reach
 * each view without looking it up again. A caller either inflates the layout through one of the
 * two inflate methods or passes an already inflated root to bind. Both paths end in bind, which
 * looks up every required view in a fixed order and stops at the first one that is absent. A
 * finished instance holds 22 view references plus the root, and it cannot change any of them
 * because all are final.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class FileTransferBinding {
  /**
   * Private and reachable only through getRoot. It is the same object bind received, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView animationViewIcon;

  @NonNull
  public final PhShimmerBannerAdView banner;

  @NonNull
  public final ImageView btnBackBackup;

  /**
   * In this layout the send control is a CardView, not a Button, so click handling is set on the
   * card itself.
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
  public final RelativeLayout deviceScanningLayout;

  @NonNull
  public final LinearLayout hideLayout;

  @NonNull
  public final LinearLayout llContact;

  @NonNull
  public final ImageView restIcon;

  @NonNull
  public final RecyclerView rvDeviceList;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final TextView tvConnectionStatus;

  @NonNull
  public final TextView tvDateTime;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvNumOfContactsItem;

  @NonNull
  public final TextView tvSizOfContactsItem;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvWifiDirect;

  @NonNull
  public final LinearLayout visibleLayout;

  @NonNull
  public final Switch wifiScanningSwitch;

  /**
   * Private, so only bind can create an instance, and bind calls it only after every lookup
   * returned non-null.
   */
  private FileTransferBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView animationViewIcon, @NonNull PhShimmerBannerAdView banner,
      @NonNull ImageView btnBackBackup, @NonNull CardView btnSendFile,
      @NonNull LinearLayout connectionLayout, @NonNull CardView cvWifiOnOff,
      @NonNull LinearLayout deviceListLayout, @NonNull RelativeLayout deviceScanningLayout,
      @NonNull LinearLayout hideLayout, @NonNull LinearLayout llContact,
      @NonNull ImageView restIcon, @NonNull RecyclerView rvDeviceList,
      @NonNull LinearLayout toolbar, @NonNull TextView tvConnectionStatus,
      @NonNull TextView tvDateTime, @NonNull TextView tvFileName,
      @NonNull TextView tvNumOfContactsItem, @NonNull TextView tvSizOfContactsItem,
      @NonNull TextView tvTitle, @NonNull TextView tvWifiDirect,
      @NonNull LinearLayout visibleLayout, @NonNull Switch wifiScanningSwitch) {
    this.rootView = rootView;
    this.animationViewIcon = animationViewIcon;
    this.banner = banner;
    this.btnBackBackup = btnBackBackup;
    this.btnSendFile = btnSendFile;
    this.connectionLayout = connectionLayout;
    this.cvWifiOnOff = cvWifiOnOff;
    this.deviceListLayout = deviceListLayout;
    this.deviceScanningLayout = deviceScanningLayout;
    this.hideLayout = hideLayout;
    this.llContact = llContact;
    this.restIcon = restIcon;
    this.rvDeviceList = rvDeviceList;
    this.toolbar = toolbar;
    this.tvConnectionStatus = tvConnectionStatus;
    this.tvDateTime = tvDateTime;
    this.tvFileName = tvFileName;
    this.tvNumOfContactsItem = tvNumOfContactsItem;
    this.tvSizOfContactsItem = tvSizOfContactsItem;
    this.tvTitle = tvTitle;
    this.tvWifiDirect = tvWifiDirect;
    this.visibleLayout = visibleLayout;
    this.wifiScanningSwitch = wifiScanningSwitch;
  }

  /**
   * Returns the top-level view of the inflated or bound layout, which the caller displays or adds
   * to a hierarchy.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout parameters from a parent,
   * and the caller must place getRoot() itself.
   */
  @NonNull
  public static FileTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it
   * directly.
   */
  @NonNull
  public static FileTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand afterwards. LayoutInflater
    // returns the parent instead of the inflated view when it attaches, and bind needs the
    // layout's own root. Passing parent still lets the root get layout parameters matching that
    // parent.
    View root = inflater.inflate(R.layout.activity_file_transfer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws only after the root has already been
    // added to parent.
    return bind(root);
  }

  /**
   * Finds each required view by ID under rootView and casts it to the type the layout declares. A
   * view found with another type raises ClassCastException, not the missing-view error. rootView
   * itself must be a ConstraintLayout, or the cast in the final return fails.
   */
  @NonNull
  public static FileTransferBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // The labeled block lets any failed lookup jump past the return to the exception code below
    // it. The block ends in a return, so the code after it runs only through a break.
    missingId: {
      // Lookups run in this fixed order, so when several views are missing only the first one in
      // this sequence is reported.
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

      id = R.id.deviceScanning_layout;
      // Unlike the other lookups near it, this view must be a RelativeLayout for the cast to
      // succeed.
      RelativeLayout deviceScanningLayout = (RelativeLayout) ViewFinder.find(rootView, id);
      if (deviceScanningLayout == null) {
        break missingId;
      }

      id = R.id.hideLayout;
      LinearLayout hideLayout = (LinearLayout) ViewFinder.find(rootView, id);
      if (hideLayout == null) {
        break missingId;
      }

      id = R.id.llContact;
      LinearLayout llContact = (LinearLayout) ViewFinder.find(rootView, id);
      if (llContact == null) {
        break missingId;
      }

      id = R.id.rest_icon;
      ImageView restIcon = (ImageView) ViewFinder.find(rootView, id);
      if (restIcon == null) {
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

      id = R.id.tv_dateTime;
      TextView tvDateTime = (TextView) ViewFinder.find(rootView, id);
      if (tvDateTime == null) {
        break missingId;
      }

      id = R.id.tv_fileName;
      TextView tvFileName = (TextView) ViewFinder.find(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tv_numOfContactsItem;
      TextView tvNumOfContactsItem = (TextView) ViewFinder.find(rootView, id);
      if (tvNumOfContactsItem == null) {
        break missingId;
      }

      // The ID is spelled sizOfContactsItem, and the field name follows that spelling.
      id = R.id.tv_sizOfContactsItem;
      TextView tvSizOfContactsItem = (TextView) ViewFinder.find(rootView, id);
      if (tvSizOfContactsItem == null) {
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

      // Reached only when all 22 lookups returned non-null. rootView is cast only here, after the
      // lookups, so a root of the wrong type gets past every missing-view check and then fails
      // with ClassCastException.
      return new FileTransferBinding((ConstraintLayout) rootView, animationViewIcon, banner,
          btnBackBackup, btnSendFile, connectionLayout, cvWifiOnOff, deviceListLayout,
          deviceScanningLayout, hideLayout, llContact, restIcon, rvDeviceList, toolbar,
          tvConnectionStatus, tvDateTime, tvFileName, tvNumOfContactsItem, tvSizOfContactsItem,
          tvTitle, tvWifiDirect, visibleLayout, wifiScanningSwitch);
    }
    // id still holds the last ID assigned, which is the lookup that failed. For example, if
    // btn_back_Backup is the first absent view, id was set at that step, and getResourceName turns
    // it into the resource's full name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view ends binding with this NullPointerException, and no partially filled binding
    // is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Base screen that keeps at most one progress dialog open, shows short toasts and closes the
 * screen on back. Subclasses call showLoadingDialog and dismissLoadingDialog around long work, and
 * onDestroy dismisses whatever dialog is left.
 */
package app.transfer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

public class BaseActivity extends AppCompatActivity {

    /**
     * The last dialog shown. It stays set after it is dismissed, so a later dismiss call reaches
     * the same closed dialog.
     */
    private ProgressDialog loadingDialog;

    protected final void dismissLoadingDialog() {
        Dialog current = loadingDialog;
        if (current != null) {
            current.dismiss();
        }
    }

    protected final void showLoadingDialog(String message, boolean cancelable) {
        Intrinsics.checkNotNullParameter(message, "message");
        // Any earlier dialog is closed first, so repeated calls leave only the newest one on
        // screen.
        Dialog current = loadingDialog;
        if (current != null) {
            current.dismiss();
        }
        ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(cancelable);
        // Outside taps never close it. When cancelable is true, only the back key can.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        this.loadingDialog = loadingDialog;
    }

    protected final void showToast(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Closing the dialog before the activity goes keeps it from outliving the window it is
        // attached to.
        dismissLoadingDialog();
        super.onDestroy();
    }

}

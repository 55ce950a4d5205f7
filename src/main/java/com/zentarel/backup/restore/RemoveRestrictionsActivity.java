/*
 * Shows a screen whose buttons open the system settings pages where this app's background,
 * overlay-drawing and battery-optimization restrictions can be changed. Each button builds its own
 * Intent and launches it, and the grant buttons first record the click through AnalyticsHelper.
 */
package com.zentarel.backup.restore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import analytics.AnalyticsHelper;
import app.binding.RemoveRestrictionsBinding;
import app.locale.LocaleHelper;

import java.util.Objects;

public final class RemoveRestrictionsActivity extends AppCompatActivity {

    private RemoveRestrictionsBinding binding;

    @Override
    protected void attachBaseContext(Context c) {
        // Fails at once with a NullPointerException on a null context, before the locale wrapper
        // is applied.
        Objects.requireNonNull(c);
        // Wrapping here, before onCreate, makes every resource the screen loads resolve through
        // the context returned by LocaleHelper.
        super.attachBaseContext(LocaleHelper.wrapContext(c));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = RemoveRestrictionsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());


        binding.btnGrantAllowRunInBackground.setOnClickListener(v -> {

            AnalyticsHelper.trackClick();
            // The "package:" URI points the settings screen at this app's own details page and not
            // at a list of apps.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getApplicationContext().getPackageName()));
            startActivity(intent);
        });


        binding.btnGrantOverlay.setOnClickListener(v -> {

            // When overlay drawing is already allowed, the tap does nothing and no click is
            // tracked.
            if (!Settings.canDrawOverlays(RemoveRestrictionsActivity.this)) {
                Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                overlayIntent.setData(Uri.parse("package:" + getPackageName()));
                AnalyticsHelper.trackClick();

                // Request code 101 marks this launch so its result can be told apart from other
                // results.
                startActivityForResult(overlayIntent, 101);
            }
        });



        binding.btnGrantBatteryOptimization.setOnClickListener(v -> {
            AnalyticsHelper.trackClick();
            // This action carries no package URI, so it opens the general battery-optimization
            // list and not this app's entry.
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);

        });



        binding.btnBack.setOnClickListener(v -> {

            finish();
        });
    }
}

/*
 * Shows the how-to-restore help layout with a link back to the backup help screen and a back
 * button. The context is wrapped by LocaleHelper before creation. After inflating the layout,
 * onCreate attaches both listeners to views found through findCachedView, which stores each
 * successful lookup in viewCache.
 */
package com.zentarel.backup.restore.preferences.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zentarel.backup.restore.R;

import ids.ViewIds;
import app.locale.LocaleHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class HowToRestoreActivity extends AppCompatActivity {
    public Map<Integer, View> viewCache = new LinkedHashMap();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Fails fast on a null context instead of passing it to LocaleHelper.
        Objects.requireNonNull(newBase);
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the lookups below, or they return null.
        setContentView(R.layout.activity_how_to_restore);
        ((TextView) findCachedView(ViewIds.howToRestoreBackupLink)).setOnClickListener(view -> openBackupScreen(this, view));
        ((ImageView) findCachedView(ViewIds.howToRestoreBack)).setOnClickListener(view -> goBack(this, view));
    }

    private static final void openBackupScreen(HowToRestoreActivity howToRestoreActivity, View view) {
        try {
            Intent intent = new Intent(howToRestoreActivity, HowToBackupActivity.class);
            // Example: after Backup then Restore, tapping this link closes this screen and reuses
            // the existing backup entry instead of adding a third entry.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            howToRestoreActivity.startActivity(intent);
        } catch (Exception e) {
            // The exception is only printed; no error reaches the user.
            System.out.println(e.toString());
        }
    }

    private static final void goBack(HowToRestoreActivity howToRestoreActivity, View view) {
        howToRestoreActivity.onBackPressed();
    }

    // Looks a view up once and caches it by id.
    public View findCachedView(int i) {
        Map<Integer, View> map = this.viewCache;
        View view = map.get(i);
        if (view == null) {
            view = findViewById(i);
            if (view != null) {
                map.put(i, view);
            } else {
                // Misses stay out of the map, so a missing id is looked up again on each call.
                view = null;
            }
        }
        return view;
    }
}

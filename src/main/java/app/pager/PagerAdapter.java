package app.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import base.BaseFragment;
import kotlin.collections.CollectionsKt;
import feature.FeatureFragment;
import app.googledrive.restore.GoogleRestoreFragment;
import restore.local.LocalRestoreFragment;

import java.util.List;

public final class PagerAdapter extends FragmentStateAdapter {

    /**
     * One fragment per page is created with the adapter; this list order is the page order: local
     * restore, Google restore, then feature.
     */
    private final List<BaseFragment> pages = CollectionsKt.listOf(
            new LocalRestoreFragment(),
            new GoogleRestoreFragment(),
            new FeatureFragment()
    );


    public PagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public Fragment createFragment(int position) {
        // The position stays below getItemCount(), so it is always 0, 1 or 2.
        return pages.get(position);
    }


}

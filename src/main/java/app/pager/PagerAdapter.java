package app.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import base.BaseFragment;
import kotlin.collections.CollectionsKt;
import feature.DropboxRestoreFragment;
import app.googledrive.restore.GoogleRestoreFragment;
import restore.local.LocalRestoreFragment;

import java.util.List;
import java.util.function.Supplier;

public final class PagerAdapter extends FragmentStateAdapter {

    /**
     * Each page's fragment is made when the adapter asks for it; this list order is the page order:
     * local restore, Google restore, then Dropbox.
     */
    private final List<Supplier<BaseFragment>> pages = CollectionsKt.listOf(
            LocalRestoreFragment::new,
            GoogleRestoreFragment::new,
            DropboxRestoreFragment::new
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
        // The position stays below getItemCount(), so it is always 0, 1 or 2. A new fragment each
        // time: the adapter asks again only for a page whose fragment it has destroyed.
        return pages.get(position).get();
    }


}

package views;

import android.view.View;

/** Finds a view below a binding's root; null when the layout has no view with that id. */
public final class ViewFinder {
    private ViewFinder() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, int id) {
        return (T) root.findViewById(id);
    }
}

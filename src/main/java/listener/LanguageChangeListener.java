/*
 * onActionSelected has an empty default, so implementers that handle only languages can ignore it.
 */
package listener;

/** The app's one callback for a picked language, and for the action chosen in a backup's options sheet. */
public interface LanguageChangeListener {
    void onLanguageSelected(String language);

    default void onActionSelected() {
    }
}

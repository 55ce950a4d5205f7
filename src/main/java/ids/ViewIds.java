/*
 * Copies R.id values into named constants, grouped by the layouts that hold them, so the Java
 * screens take every view id from one class. Some constant names differ from their ids, so when a
 * layout changes, the right-hand id has to be updated too. The private constructor prevents any
 * instance.
 */
package ids;

import com.zentarel.backup.restore.R;

/** The app's one holder of view ids that the Java screens look up. */
public final class ViewIds {
    // splash: activity_splash, premium_pro_dialog, privacy_dialog
    public static final int btnCont = R.id.btnCont;
    public static final int progressBar = R.id.progressBar;
    public static final int animationView = R.id.animationView;
    public static final int removeAdsPriceText = R.id.removeAdsPriceText;
    public static final int darkThemePriceText = R.id.darkThemePriceText;
    public static final int scheduledBackupPriceText = R.id.scheduledBackupPriceText;
    public static final int buyPremiumButton = R.id.buyPremiumButton;
    public static final int skipButton = R.id.skipButton;
    public static final int acceptButton = R.id.acceptButton;
    // settings: activity_how_to_backup, activity_how_to_restore, activity_preferences, change_language_dialog
    public static final int howToBackupRestoreLink = R.id.howToBackupRestoreLink;
    public static final int howToBackupBack = R.id.howToBackupBack;
    public static final int howToRestoreBackupLink = R.id.howToRestoreBackupLink;
    public static final int howToRestoreBack = R.id.howToRestoreBack;
    /**
     * Settings constants take other names here: backImageView is returnToMainFromSettings, and the
     * *Layout names point at *SettingsButton ids.
     */
    public static final int backImageView = R.id.returnToMainFromSettings;
    public static final int languageLayout = R.id.languageSettingsButton;
    public static final int shareLayout = R.id.shareSettingsButton;
    public static final int howToBackupLayout = R.id.howToBackupSettingsButton;
    public static final int howToRestoreLayout = R.id.howToRestoreSettingsButton;
    /**
     * The language picker dialog's label, list and search field.
     */
    public static final int languageTextView = R.id.changeLanguageText;
    public static final int languageRecyclerView = R.id.recyclerLanguages;
    public static final int languageSearchView = R.id.searchSearchView;
    /**
     * The reminder group, whose three choices match the weekly, monthly and "never" reminder
     * schedules.
     */
    public static final int reminderRadioGroup = R.id.backupRadioGroup;
    public static final int weeklyRadioButton = R.id.weeklyRadioButton;
    public static final int monthlyRadioButton = R.id.monthlyRadioButton;
    public static final int neverRadioButton = R.id.neverRadioButton;
    /**
     * Theme choice between dark and light.
     */
    public static final int themeRadioGroup = R.id.themeRadioGroup;
    public static final int darkThemeRadioButton = R.id.darkThemeRadioButton;
    public static final int lightThemeRadioButton = R.id.lightThemeRadioButton;
    // restore: bottom_sheet, delete_confirmation_dialog
    public static final int closeButton = R.id.closeButton;
    public static final int restoreOption = R.id.restoreOption;
    public static final int contactsOption = R.id.contactsOption;
    public static final int transferOption = R.id.transferOption;
    public static final int deleteOption = R.id.deleteOption;
    /**
     * Delete confirmation dialog: its message and two buttons.
     */
    public static final int confirmationText = R.id.confirmationText;
    public static final int deleteButton = R.id.deleteButton;
    public static final int cancelButton = R.id.cancelButton;
    /**
     * Holds only constants.
     */
    private ViewIds() {
    }
}

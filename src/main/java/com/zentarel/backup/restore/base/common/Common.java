/*
 * Holds screen-to-screen state for backup and restore in static fields, reached through getters
 * and setters on the single INSTANCE. Because every accessor reads or writes a static field, any
 * caller holding INSTANCE sees the same values for as long as the class stays loaded. The static
 * initializer sets the defaults that differ from Java's zero, false and null. It also builds the
 * external-storage Documents URI once. The Keep annotation tells R8 and ProGuard not to remove or
 * rename the class.
 */
package com.zentarel.backup.restore.base.common;

import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.annotation.Keep;

import com.google.api.services.drive.model.File;

@Keep
public final class Common {
    /**
     * Sole instance, created in the static block; the private constructor prevents any other.
     */
    public static final Common INSTANCE;
    /**
     * Built once in the static block from the two constants below and never reassigned.
     */
    private static final Uri androidUri;
    /**
     * Document ID of the Documents folder on the primary volume, in the external storage
     * provider's "volume:path" form.
     */
    public static final String ANDROID_DOCID = "primary:Documents";
    /**
     * Authority of Android's external storage documents provider, used to build document URIs for
     * it.
     */
    public static final String EXTERNAL_STORAGE_PROVIDER_AUTHORITY = "com.android.externalstorage.documents";
    private static double autoBackup;
    /**
     * Stays null until setBackupTypeString is called.
     */
    private static String backupTypeString = null;
    private static String currentContactDate;
    private static String currentDateTime;
    private static String currentFileSize;
    /**
     * Stays null until setCurrentFileUri is called, so callers of getCurrentFileUri must allow for
     * null.
     */
    private static Uri currentFileUri = null;
    private static String currentNumOfContacts;
    /**
     * Starts as an empty string and not null, so reading it before any set gives a non-null value.
     */
    private static String currentProductId = "";
    private static double darkTheme;
    /**
     * Google Drive API file metadata object, stored as the reference passed to setGDriveFile.
     */
    private static File gDriveFile;
    private static String generatedBackupFileName;
    private static boolean isAscending;
    private static boolean isBackupBtn;
    private static boolean isBoth;
    private static boolean isContactsEmpty;
    private static boolean isContactsWithOnlyNamePhone;
    private static boolean isDarkTheme;
    private static boolean isDeleteContacts;
    private static boolean isDropboxDone;
    private static boolean isDropboxFile;
    private static boolean isExit;
    private static boolean isFirst;
    private static boolean isGoogleDone;
    private static boolean isGoogleFile;
    private static boolean isLocalBackupDone;
    private static boolean isLocalFile;
    private static boolean isLoopEnd;
    private static boolean isNotManualBackup;
    private static boolean isNotManualReminder;
    /**
     * Set explicitly to false, the same value Java would give it by default.
     */
    private static boolean isOnCreate = false;
    private static boolean isPermission;
    private static boolean isRestoreBtn;
    private static boolean isSchedualeBtn;
    private static boolean isSchedualed;
    private static boolean isSplashStart;
    private static boolean isTransfer;
    private static boolean isTransferActivity;
    private static double noMoreAds;
    private static String repeatInterval;
    private static String schedualeId;
    private static String selectedBackupDate;
    private static String selectedDay;
    private static String selectedLocalStorageLastPathUri;
    private static String selectedLocalStoragePath;
    private static String selectedMonth;
    private static String selectedYear;
    /**
     * Set to 1 in the static block; setSpanCount stores any int without checking it.
     */
    private static int spanCount;
    /**
     * Set to "Date" in the static block until setSortBy replaces it.
     */
    private static String sortBy;

    static {
        // Runs once, on first use of the class, so INSTANCE and the defaults below exist before
        // any accessor can be called.
        Common common = new Common();
        INSTANCE = common;
        spanCount = 1;
        sortBy = "Date";
        // isFirst and the three done flags start true, while every other boolean starts false, so
        // nothing reports a pending local, Google or Dropbox backup until code clears a flag.
        isFirst = true;
        isLocalBackupDone = true;
        isGoogleDone = true;
        isDropboxDone = true;
        Uri uri = DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_PROVIDER_AUTHORITY, ANDROID_DOCID);
        androidUri = uri;
    }

    /**
     * Private, so INSTANCE is the only object and no other code can create a second one.
     */
    private Common() {
    }

    /**
     * Returns the URI built once in the static block, the same object on every call.
     */
    public final Uri getAndroidUri() {
        return androidUri;
    }

    public final double getAutoBackup() {
        return autoBackup;
    }

    public final String getBackupTypeString() {
        return backupTypeString;
    }

    public final String getCurrentContactDate() {
        return currentContactDate;
    }

    public final String getCurrentDateTime() {
        return currentDateTime;
    }

    public final String getCurrentFileSize() {
        return currentFileSize;
    }

    /**
     * Returns null before any URI has been stored.
     */
    public final Uri getCurrentFileUri() {
        return currentFileUri;
    }

    public final String getCurrentNumOfContacts() {
        return currentNumOfContacts;
    }

    public final double getDarkTheme() {
        return darkTheme;
    }

    public final File getGDriveFile() {
        return gDriveFile;
    }

    /**
     * Returns the empty string until a product ID is set, or null if null was stored.
     */
    public final String getCurrentProductId() {
        return currentProductId;
    }

    public final String getGeneratedBackupFileName() {
        return generatedBackupFileName;
    }

    public final double getNoMoreAds() {
        return noMoreAds;
    }

    public final String getRepeatInterval() {
        return repeatInterval;
    }

    public final String getSchedualeId() {
        return schedualeId;
    }

    public final String getSelectedBackupDate() {
        return selectedBackupDate;
    }

    public final String getSelectedDay() {
        return selectedDay;
    }

    public final String getSelectedLocalStorageLastPathUri() {
        return selectedLocalStorageLastPathUri;
    }

    public final String getSelectedLocalStoragePath() {
        return selectedLocalStoragePath;
    }

    public final String getSelectedMonth() {
        return selectedMonth;
    }

    public final String getSelectedYear() {
        return selectedYear;
    }

    /**
     * Returns "Date" until setSortBy is called.
     */
    public final String getSortBy() {
        return sortBy;
    }

    /**
     * Returns 1 until setSpanCount changes it.
     */
    public final int getSpanCount() {
        return spanCount;
    }

    public final boolean isAscending() {
        return isAscending;
    }

    public final boolean isBackupBtn() {
        return isBackupBtn;
    }

    public final boolean isBoth() {
        return isBoth;
    }

    public final boolean isContactsEmpty() {
        return isContactsEmpty;
    }

    public final boolean isContactsWithOnlyNamePhone() {
        return isContactsWithOnlyNamePhone;
    }

    public final boolean isDarkTheme() {
        return isDarkTheme;
    }

    public final boolean isDeleteContacts() {
        return isDeleteContacts;
    }

    /**
     * Returns true until setDropboxDone(false) is called, following the static block.
     */
    public final boolean isDropboxDone() {
        return isDropboxDone;
    }

    public final boolean isDropboxFile() {
        return isDropboxFile;
    }

    public final boolean isExit() {
        return isExit;
    }

    /**
     * Returns true until setFirst(false) is called.
     */
    public final boolean isFirst() {
        return isFirst;
    }

    /**
     * Returns true until setGoogleDone(false) is called, following the static block.
     */
    public final boolean isGoogleDone() {
        return isGoogleDone;
    }

    public final boolean isGoogleFile() {
        return isGoogleFile;
    }

    /**
     * Returns true until setLocalBackupDone(false) is called, following the static block.
     */
    public final boolean isLocalBackupDone() {
        return isLocalBackupDone;
    }

    public final boolean isLocalFile() {
        return isLocalFile;
    }

    public final boolean isLoopEnd() {
        return isLoopEnd;
    }

    public final boolean isNotManualBackup() {
        return isNotManualBackup;
    }

    public final boolean isNotManualReminder() {
        return isNotManualReminder;
    }

    public final boolean isOnCreate() {
        return isOnCreate;
    }

    public final boolean isPermission() {
        return isPermission;
    }

    public final boolean isRestoreBtn() {
        return isRestoreBtn;
    }

    public final boolean isSchedualeBtn() {
        return isSchedualeBtn;
    }

    public final boolean isSchedualed() {
        return isSchedualed;
    }

    public final boolean isTransfer() {
        return isTransfer;
    }

    public final boolean isTransferActivity() {
        return isTransferActivity;
    }

    /**
     * Like every setter here, this writes the shared static field, so the new value is seen
     * through INSTANCE everywhere.
     */
    public final void setAscending(boolean value) {
        isAscending = value;
    }

    public final void setAutoBackup(double value) {
        autoBackup = value;
    }

    public final void setBackupBtn(boolean value) {
        isBackupBtn = value;
    }

    public final void setBackupTypeString(String value) {
        backupTypeString = value;
    }

    public final void setBoth(boolean value) {
        isBoth = value;
    }

    public final void setContactsEmpty(boolean value) {
        isContactsEmpty = value;
    }

    public final void setContactsWithOnlyNamePhone(boolean value) {
        isContactsWithOnlyNamePhone = value;
    }

    public final void setCurrentContactDate(String value) {
        currentContactDate = value;
    }

    public final void setCurrentDateTime(String value) {
        currentDateTime = value;
    }

    public final void setCurrentFileSize(String value) {
        currentFileSize = value;
    }

    public final void setCurrentFileUri(Uri uri) {
        currentFileUri = uri;
    }

    public final void setCurrentNumOfContacts(String value) {
        currentNumOfContacts = value;
    }

    /**
     * The double overload writes darkTheme; for example, setDarkTheme(1.0) changes darkTheme and
     * leaves isDarkTheme as it was.
     */
    public final void setDarkTheme(double value) {
        darkTheme = value;
    }

    /**
     * The boolean overload writes isDarkTheme instead, so the argument type alone picks the field:
     * setDarkTheme(true) changes only isDarkTheme.
     */
    public final void setDarkTheme(boolean value) {
        isDarkTheme = value;
    }

    public final void setDeleteContacts(boolean value) {
        isDeleteContacts = value;
    }

    public final void setDropboxDone(boolean value) {
        isDropboxDone = value;
    }

    public final void setDropboxFile(boolean value) {
        isDropboxFile = value;
    }

    /**
     * Accepts null, which replaces the empty-string default so that getCurrentProductId then
     * returns null.
     */
    public final void setCurrentProductId(String value) {
        currentProductId = value;
    }

    public final void setSplashStart(boolean value) {
        isSplashStart = value;
    }

    public final void setFirst(boolean value) {
        isFirst = value;
    }

    /**
     * Stores the given reference as-is, so later changes to that File object show through
     * getGDriveFile.
     */
    public final void setGDriveFile(File file) {
        gDriveFile = file;
    }

    public final void setGeneratedBackupFileName(String value) {
        generatedBackupFileName = value;
    }

    public final void setGoogleDone(boolean value) {
        isGoogleDone = value;
    }

    public final void setGoogleFile(boolean value) {
        isGoogleFile = value;
    }

    /**
     * Passing false makes isLocalBackupDone report false until it is set true again.
     */
    public final void setLocalBackupDone(boolean value) {
        isLocalBackupDone = value;
    }

    public final void setLocalFile(boolean value) {
        isLocalFile = value;
    }

    public final void setLoopEnd(boolean value) {
        isLoopEnd = value;
    }

    public final void setNoMoreAds(double value) {
        noMoreAds = value;
    }

    public final void setNotManualBackup(boolean value) {
        isNotManualBackup = value;
    }

    public final void setNotManualReminder(boolean value) {
        isNotManualReminder = value;
    }

    /**
     * Overwrites the false default with the given value for all callers.
     */
    public final void setOnCreate(boolean value) {
        isOnCreate = value;
    }

    public final void setPermission(boolean value) {
        isPermission = value;
    }

    public final void setRepeatInterval(String value) {
        repeatInterval = value;
    }

    public final void setRestoreBtn(boolean value) {
        isRestoreBtn = value;
    }

    public final void setSchedualeBtn(boolean value) {
        isSchedualeBtn = value;
    }

    public final void setSchedualeId(String value) {
        schedualeId = value;
    }

    public final void setSchedualed(boolean value) {
        isSchedualed = value;
    }

    public final void setSelectedBackupDate(String value) {
        selectedBackupDate = value;
    }

    public final void setSelectedDay(String value) {
        selectedDay = value;
    }

    /**
     * Stores the string as given, with no parsing or check that it forms a URI.
     */
    public final void setSelectedLocalStorageLastPathUri(String value) {
        selectedLocalStorageLastPathUri = value;
    }

    public final void setSelectedLocalStoragePath(String value) {
        selectedLocalStoragePath = value;
    }

    public final void setSelectedMonth(String value) {
        selectedMonth = value;
    }

    public final void setSelectedYear(String value) {
        selectedYear = value;
    }

    public final void setSortBy(String value) {
        sortBy = value;
    }

    /**
     * No range check is made, so zero or a negative count is stored and returned unchanged.
     */
    public final void setSpanCount(int value) {
        spanCount = value;
    }

    public final void setTransfer(boolean value) {
        isTransfer = value;
    }

    /**
     * Stored independently of isTransfer; setting one flag leaves the other unchanged.
     */
    public final void setTransferActivity(boolean value) {
        isTransferActivity = value;
    }
}

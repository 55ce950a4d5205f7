/*
 * Holds process-wide backup and restore state for the backup and restore screens to read and
 * write. Every value lives in a static field behind a getter and setter on one shared INSTANCE, so
 * any caller anywhere in the process sees the last value written. Nothing is persisted, and
 * nothing links related fields to each other. Booleans default to false except isWifi and isNever,
 * which start true, and strings and currentFile start null.
 */
package com.zentarel.backup.restore.base.common.backup;

import androidx.annotation.Keep;

@Keep
public final class common_backup {
    /**
     * Sole instance, since the constructor is private; the state itself is static, so this object
     * serves only as the access point.
     */
    public static final common_backup INSTANCE = new common_backup();
    /**
     * These three flags are separate from isDropBox, isGoogleDrive and isLocalStorage further
     * down, and setting one group leaves the other unchanged.
     */
    private static boolean isDropBoxBackup = false;
    private static boolean isGoogleDriveBackup = false;
    private static boolean isLocalStorageBackup = false;
    private static String lastBackupContains = null;
    /**
     * Starts true, unlike the other flags, so a read before any setter call reports the Wi-Fi
     * option as on.
     */
    private static boolean isWifi = true;
    /**
     * Frequency choices are independent booleans with isNever starting true; each setter changes
     * only its own flag, so choosing one frequency means clearing the others explicitly.
     */
    private static boolean isMonthly = false;
    private static boolean isWeekly = false;
    private static boolean isNever = true;
    private static boolean isDaily = false;
    /**
     * Token and connection flags are stored apart from ACCESS_TOKEN, so setting the token does not
     * change isTokenExist.
     */
    private static boolean isTokenExist = false;
    private static boolean isDropConnected = false;
    private static boolean isGoogleConnected = false;
    private static boolean isProcessing = false;
    private static boolean isDropBox = false;
    private static boolean isOnlyDropStorage = false;
    private static boolean isOnlyGoogleStorage = false;
    private static boolean isOnlyLocalStorage = false;
    private static boolean isGoogleDrive = false;
    private static boolean isFortnightly = false;
    private static boolean isLocalStorage = false;
    private static boolean isViewBackup = false;
    private static String googleProfileEmail = null;
    /**
     * Held only in memory as a plain string, null until setACCESS_TOKEN runs and gone when the
     * process ends.
     */
    private static String ACCESS_TOKEN = null;
    private static String bt_eventType = null;
    private static String currentFileContent = null;
    private static String currentFileName = null;
    private static String contactsListJson = null;
    private static String backupIdForRestore = null;
    /**
     * Typed as Object, so a reader must cast it back to whatever type the writer stored.
     */
    private static Object currentFile = null;
    /**
     * Count and size are kept as strings, so any arithmetic needs the caller to parse them, and
     * null means not yet set.
     */
    private static String totalNumOfContacts = null;
    private static String sizeOfContacts = null;

    private common_backup() {
    }

    /**
     * Each accessor reads or writes the static field directly, with no validation, locking or
     * change notification, so the last write wins.
     */
    public final boolean isDropBoxBackup() {
        return isDropBoxBackup;
    }

    public final void setDropBoxBackup(boolean value) {
        isDropBoxBackup = value;
    }

    public final boolean isGoogleDriveBackup() {
        return isGoogleDriveBackup;
    }

    public final void setGoogleDriveBackup(boolean value) {
        isGoogleDriveBackup = value;
    }

    public final boolean isLocalStorageBackup() {
        return isLocalStorageBackup;
    }

    public final void setLocalStorageBackup(boolean value) {
        isLocalStorageBackup = value;
    }

    public final String getLastBackupContains() {
        return lastBackupContains;
    }

    public final void setLastBackupContains(String value) {
        lastBackupContains = value;
    }

    public final boolean isWifi() {
        return isWifi;
    }

    public final void setWifi(boolean value) {
        isWifi = value;
    }

    public final boolean isMonthly() {
        return isMonthly;
    }

    public final void setMonthly(boolean value) {
        isMonthly = value;
    }

    public final boolean isWeekly() {
        return isWeekly;
    }

    public final void setWeekly(boolean value) {
        isWeekly = value;
    }

    public final boolean isNever() {
        return isNever;
    }

    public final void setNever(boolean value) {
        isNever = value;
    }

    public final boolean isDaily() {
        return isDaily;
    }

    public final void setDaily(boolean value) {
        isDaily = value;
    }

    public final boolean isTokenExist() {
        return isTokenExist;
    }

    public final void setTokenExist(boolean value) {
        isTokenExist = value;
    }

    public final boolean isDropConnected() {
        return isDropConnected;
    }

    public final void setDropConnected(boolean value) {
        isDropConnected = value;
    }

    public final boolean isGoogleConnected() {
        return isGoogleConnected;
    }

    public final void setGoogleConnected(boolean value) {
        isGoogleConnected = value;
    }

    public final boolean isProcessing() {
        return isProcessing;
    }

    public final void setProcessing(boolean value) {
        isProcessing = value;
    }

    public final boolean isDropBox() {
        return isDropBox;
    }

    public final void setDropBox(boolean value) {
        isDropBox = value;
    }

    public final boolean isOnlyDropStorage() {
        return isOnlyDropStorage;
    }

    public final void setOnlyDropStorage(boolean value) {
        isOnlyDropStorage = value;
    }

    public final boolean isOnlyGoogleStorage() {
        return isOnlyGoogleStorage;
    }

    public final void setOnlyGoogleStorage(boolean value) {
        isOnlyGoogleStorage = value;
    }

    public final boolean isOnlyLocalStorage() {
        return isOnlyLocalStorage;
    }

    public final void setOnlyLocalStorage(boolean value) {
        isOnlyLocalStorage = value;
    }

    public final boolean isGoogleDrive() {
        return isGoogleDrive;
    }

    public final void setGoogleDrive(boolean value) {
        isGoogleDrive = value;
    }

    public final boolean isFortnightly() {
        return isFortnightly;
    }

    public final void setFortnightly(boolean value) {
        isFortnightly = value;
    }

    public final boolean isLocalStorage() {
        return isLocalStorage;
    }

    public final void setLocalStorage(boolean value) {
        isLocalStorage = value;
    }

    public final boolean isViewBackup() {
        return isViewBackup;
    }

    public final void setViewBackup(boolean value) {
        isViewBackup = value;
    }

    public final String getGoogleProfileEmail() {
        return googleProfileEmail;
    }

    public final void setGoogleProfileEmail(String value) {
        googleProfileEmail = value;
    }

    public final String getACCESS_TOKEN() {
        return ACCESS_TOKEN;
    }

    public final void setACCESS_TOKEN(String value) {
        ACCESS_TOKEN = value;
    }

    public final String getBt_eventType() {
        return bt_eventType;
    }

    public final void setBt_eventType(String value) {
        bt_eventType = value;
    }

    public final String getCurrentFileContent() {
        return currentFileContent;
    }

    public final void setCurrentFileContent(String value) {
        currentFileContent = value;
    }

    public final String getCurrentFileName() {
        return currentFileName;
    }

    public final void setCurrentFileName(String value) {
        currentFileName = value;
    }

    public final String getContactsListJson() {
        return contactsListJson;
    }

    public final void setContactsListJson(String value) {
        contactsListJson = value;
    }

    public final String getBackupIdForRestore() {
        return backupIdForRestore;
    }

    public final void setBackupIdForRestore(String value) {
        backupIdForRestore = value;
    }

    public final Object getCurrentFile() {
        return currentFile;
    }

    /**
     * Accepts any object, and passing null clears the stored file.
     */
    public final void setCurrentFile(Object value) {
        currentFile = value;
    }

    public final String getTotalNumOfContacts() {
        return totalNumOfContacts;
    }

    public final void setTotalNumOfContacts(String value) {
        totalNumOfContacts = value;
    }

    public final String getSizeOfContacts() {
        return sizeOfContacts;
    }

    public final void setSizeOfContacts(String value) {
        sizeOfContacts = value;
    }
}

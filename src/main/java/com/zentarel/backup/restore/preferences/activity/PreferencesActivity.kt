/*
 * Runs the settings screen for language, backup reminder frequency, theme, app sharing and the
 * backup and restore help pages. onCreate sets the layout, builds the notification permission
 * requester, then calls initDependencies before setupViews, because setupViews and its handlers
 * use the helpers that initDependencies creates. setupViews reads the saved reminder interval into
 * the shared common_backup flags and the radio buttons, re-enqueues the reminder with KEEP, then
 * wires listeners. A user's reminder pick then goes from the flags to scheduleReminderWork,
 * WorkManager and preferences. A language pick comes back from the dialog's adapter to
 * onLanguageSelected, which saves it, sets the locale and restarts the activity.
 */
package com.zentarel.backup.restore.preferences.activity

import adapter.LanguageAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SearchView
import androidx.core.view.get
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.base.activity.MainActivity
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import com.zentarel.backup.restore.worker.ReminderWorkerClass
import delay.DelayHelper
import helpers.AppHelper
import helpers.NotificationHelper
import helpers.PermissionHelper
import listener.LanguageChangeListener
import app.locale.LocaleHelper
import model.LanguageItem
import app.network.NetworkStatus
import prefs.PreferenceManager
import ids.ViewIds
import dialogs.DialogHelper
import com.zipoapps.permissions.MultiplePermissionsRequester
import java.util.concurrent.TimeUnit

/**
 * Implements LanguageChangeListener so the LanguageAdapter built in buildLanguageDialog can report
 * the chosen language back through onLanguageSelected.
 */
class  PreferencesActivity : AppCompatActivity(), LanguageChangeListener {

    /**
     * Backing list for the language dialog; populateLanguages clears and refills it each time the
     * dialog is built, so opening the dialog again does not duplicate entries.
     */
    private val languages = ArrayList<LanguageItem>()
    /**
     * Assigned only in buildLanguageDialog; onLanguageSelected dismisses it, so that callback
     * depends on the dialog having been built at least once.
     */
    lateinit var languageDialog: AlertDialog
    /**
     * languageStore and pref are separate PreferenceManager instances; the code shown here reads
     * and writes only through pref.
     */
    lateinit var languageStore: PreferenceManager
    lateinit var networkStatus: NetworkStatus
    lateinit var dialogHelper: DialogHelper
    lateinit var pref: PreferenceManager
    /**
     * Every click handler in setupViews posts its work through this helper, so it must be set by
     * initDependencies before any of those clicks can happen.
     */
    lateinit var delay: DelayHelper

    /**
     * Created in onCreate before setupViews runs; the reminder listener checks it on every change
     * and hands it to PermissionHelper when permissions are missing.
     */
    private lateinit var notificationPermissionsRequester: MultiplePermissionsRequester

    /**
     * Builds and shows a new dialog on each call, then fills its list: a single-column
     * RecyclerView backed by the refilled languages list, with the search box filtering the
     * adapter as the text changes.
     */
    private fun buildLanguageDialog() {

        val languageDialogView = LayoutInflater.from(this).inflate(R.layout.change_language_dialog, null)
        val builder = AlertDialog.Builder(this)
        languageDialog = builder.create()
        languageDialog.setView(languageDialogView)
        languageDialog.setCancelable(true)

        // The !! throws if the dialog has no window; the exception is caught and printed by the
        // try in the language row's click handler.
        languageDialog.window!!.setBackgroundDrawableResource(R.drawable.rounded_corner_bg)

        languageDialog.show()

        languageDialog.setOnDismissListener {}

        // A GridLayoutManager with a span count of 1 and vertical orientation lays the items out
        // as one column, one language per row.
        val layoutManager: LinearLayoutManager = GridLayoutManager(this, 1)
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)

        // The RecyclerView is looked up on the inflated dialog view, not through the activity's
        // findViewById, because it lives in the dialog's layout.
        languageDialogView.findViewById<RecyclerView>(ViewIds.languageRecyclerView).layoutManager = layoutManager

        // Must run before the adapter is built, so the adapter receives the filled list.
        populateLanguages()

        val adapter = LanguageAdapter(languages, this)

        languageDialogView.findViewById<SearchView>(ViewIds.languageSearchView).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            // Every text change, including clearing the box, is passed to the adapter's filter.
            // Returning false leaves the SearchView's default handling in place.
            override fun onQueryTextChange(filter: String?): Boolean {
                adapter.filter.filter(filter)
                return false
            }

            // Submitting adds nothing, because results already follow each text change.
            override fun onQueryTextSubmit(p0: String?): Boolean {
                return false
            }
        })

        adapter.notifyDataSetChanged()

        languageDialogView.findViewById<RecyclerView>(ViewIds.languageRecyclerView).adapter = adapter

    }

    /**
     * Creates the helpers used by setupViews and the handlers, then shows the saved language name.
     * If a step throws, the remaining assignments are skipped and the exception is only printed.
     * The lateinit fields not yet set stay unset, so their first use in setupViews throws and is
     * printed by its own catch.
     */
    private fun initDependencies() {
        try {
            networkStatus = NetworkStatus(this)
            delay = DelayHelper(this)
            dialogHelper = DialogHelper(this, AlertDialog.Builder(this).create())
            pref = PreferenceManager(this)

            // Shows the stored language name in the language row, which onLanguageSelected saves
            // through pref.
            languageStore = PreferenceManager(this)
            (findViewById<TextView>(ViewIds.languageTextView)).text =
                pref.getLanguage()

        } catch (e: Exception) {
            println(e.toString())
        }
    }

    // Repeat intervals are stored as hours: 168 weekly, 720 monthly, 8765 never (about a year).
    // KEEP leaves a reminder job already enqueued as it is; REPLACE puts the new interval in its
    // place.
    private fun scheduleReminderWork(policy: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.REPLACE) {
        // The flags are checked in the order monthly, never, weekly, so the last one set wins:
        // with isMonthly and isWeekly both true the interval ends up "168". With no flag set,
        // repeatInterval keeps its previous value.
        if (common_backup.isMonthly) {
            Common.repeatInterval = "720"
        }
        if (common_backup.isNever) {
            Common.repeatInterval = "8765"
        }
        if (common_backup.isWeekly) {
            Common.repeatInterval = "168"
        }
        Common.isNotManualReminder = true
        // The stored hour count becomes the period, for example "720" gives 720 hours between
        // runs. The !! throws on null and toLong throws NumberFormatException on non-numeric text.
        val reminderWorkRequest: PeriodicWorkRequest =
            PeriodicWorkRequestBuilder<ReminderWorkerClass>(
                Common.repeatInterval!!.toLong(),
                TimeUnit.HOURS
            )
                .build()
        // Unique under the worker's name, which the settings screen uses too, so one reminder job
        // runs at a time.
        WorkManager.getInstance().enqueueUniquePeriodicWork(ReminderWorkerClass::class.java.name, policy, reminderWorkRequest)
        println("uuid: " + reminderWorkRequest.id)

        // The request id and the interval in hours are saved together (under KEEP the job enqueued
        // earlier, of the same interval, stays).
        pref.saveBackupSchedule(
            reminderWorkRequest.id.toString(),
            Common.repeatInterval.toString()
        )
    }

    /**
     * Starts a fresh PreferencesActivity and then finishes this one, so the new instance goes
     * through attachBaseContext with the locale that was just saved.
     */
    private fun restartActivity(context: Context) {
        val intent = Intent(context, PreferencesActivity::class.java)
        context.startActivity(intent)
        finish()
    }

    /**
     * Applies app-wide through AppCompatDelegate, not only to this activity. Any exception is
     * printed and the mode is left as it was.
     */
    private fun applyNightMode(isNightMode: Boolean) {
        try {
            if (!isNightMode) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } catch (ex: Exception) {
            println(ex.toString())
        }
    }

    /**
     * Wires the click rows, restores the reminder and theme choices from storage, and attaches the
     * radio group listeners. One try wraps all of it, so an exception at any step leaves the views
     * after that point unwired.
     */
    private fun setupViews() {
        try {
            // Opens MainActivity without finishing this activity.
            findViewById<ImageView>(ViewIds.backImageView).setOnClickListener {
                delay.postDelayed(0) {
                    // Each posted action has its own try, because a failure at click time happens
                    // after setupViews has returned and the outer try no longer covers it.
                    try {
                        val intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                    } catch (e: Exception) {
                        println(e.toString())
                    }
                }
            }

            findViewById<LinearLayout>(ViewIds.languageLayout).setOnClickListener {
                delay.postDelayed(0) {
                    try {
                        buildLanguageDialog()
                    } catch (e: Exception) {
                        println(e.toString())
                    }
                }
            }

            findViewById<LinearLayout>(ViewIds.shareLayout).setOnClickListener {
                delay.postDelayed(0) {
                    try {
                        AppHelper.shareApp(this, "")
                    } catch (e: Exception) {
                        println(e.toString())
                    }
                }
            }


            findViewById<LinearLayout>(ViewIds.howToBackupLayout).setOnClickListener {
                delay.postDelayed(0) {
                    try {
                        val intent = Intent(this, HowToBackupActivity::class.java)
                        startActivity(intent)
                    } catch (e: Exception) {
                        println(e.toString())
                    }
                }
            }

            findViewById<LinearLayout>(ViewIds.howToRestoreLayout).setOnClickListener {
                delay.postDelayed(0) {
                    try {
                        val intent = Intent(this, HowToRestoreActivity::class.java)
                        startActivity(intent)
                    } catch (e: Exception) {
                        println(e.toString())
                    }
                }
            }

            // The branches below read its result through Common.repeatInterval. A value other than
            // "8765", "168" or "720", including null, restores nothing and schedules nothing.
            pref.loadReminderInterval()
            // The buttons are restored before the reminder group listener is attached below, so
            // checking them here does not trigger the permission check or a REPLACE reschedule.
            if (Common.repeatInterval == "8765") {
                common_backup.isNever = true
                common_backup.isWeekly = false
                common_backup.isMonthly = false

                findViewById<RadioButton>(ViewIds.monthlyRadioButton).isChecked = false
                findViewById<RadioButton>(ViewIds.weeklyRadioButton).isChecked = false
                findViewById<RadioButton>(ViewIds.neverRadioButton).isChecked = true

                // Each match rebuilds the request from the restored flags; KEEP leaves the reminder
                // job already enqueued in place.
                scheduleReminderWork(ExistingPeriodicWorkPolicy.KEEP)
            } else if (Common.repeatInterval == "168") {
                common_backup.isNever = false
                common_backup.isMonthly = false
                common_backup.isWeekly = true

                findViewById<RadioButton>(ViewIds.monthlyRadioButton).isChecked = false
                findViewById<RadioButton>(ViewIds.neverRadioButton).isChecked = false
                findViewById<RadioButton>(ViewIds.weeklyRadioButton).isChecked = true

                scheduleReminderWork(ExistingPeriodicWorkPolicy.KEEP)
            } else if (Common.repeatInterval == "720") {
                common_backup.isNever = false
                common_backup.isWeekly = false
                common_backup.isMonthly = true

                findViewById<RadioButton>(ViewIds.neverRadioButton).isChecked = false
                findViewById<RadioButton>(ViewIds.weeklyRadioButton).isChecked = false
                findViewById<RadioButton>(ViewIds.monthlyRadioButton).isChecked = true

                scheduleReminderWork(ExistingPeriodicWorkPolicy.KEEP)
            }
            findViewById<RadioGroup>(ViewIds.reminderRadioGroup).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup, i: Int) {
                    // When notificationPermissionsRequester.hasPermissions() is false, the user's pick is
                    // undone: the listener is detached so checking the first child does not
                    // re-enter this handler, then this same listener is attached again and nothing
                    // is rescheduled.
                    if (!notificationPermissionsRequester.hasPermissions()) {
                        // The empty callback means granting the permission does not reapply the
                        // user's pick; the user has to select it again.
                        PermissionHelper.requestPermissions(this@PreferencesActivity, notificationPermissionsRequester) {}
                        findViewById<RadioGroup>(ViewIds.reminderRadioGroup).setOnCheckedChangeListener(null)
                        // The saved option is rechecked; with none saved, the first child of the
                        // reminder group.
                        val radioButton = when (Common.repeatInterval) {
                            "720" -> findViewById<RadioButton>(ViewIds.monthlyRadioButton)
                            "8765" -> findViewById<RadioButton>(ViewIds.neverRadioButton)
                            else -> group[0] as RadioButton
                        }
                        // Any value other than "720" or "8765", "168" included, takes the else
                        // branch. Because the listener is detached at this point, this check does
                        // not run the handler again.
                        radioButton.isChecked = true
                        // Reattaching this works because the listener is an object expression:
                        // inside it, this refers to the listener itself, not to the activity.
                        findViewById<RadioGroup>(ViewIds.reminderRadioGroup).setOnCheckedChangeListener(this)
                        return
                    }

                    // The button is identified by its displayed text compared with string
                    // resources, so matching follows the current locale. A button whose text
                    // matches none of them returns without rescheduling.
                    val radioButton = findViewById<RadioButton>(i)

                    if (radioButton.text == resources.getString(R.string.weekly)) {
                        common_backup.isNever = false
                        common_backup.isMonthly = false
                        common_backup.isWeekly = true
                    } else if (radioButton.text == resources.getString(R.string.never)) {
                        common_backup.isWeekly = false
                        common_backup.isMonthly = false
                        common_backup.isNever = true
                    } else if (radioButton.text == resources.getString(R.string.monthly)) {
                        common_backup.isWeekly = false
                        common_backup.isNever = false
                        common_backup.isMonthly = true
                    } else {
                        return
                    }

                    // No policy is passed, so a user's pick uses the default, unlike the restore
                    // path above.
                    scheduleReminderWork()
                }
            })

            // Theme state is read straight from the "themeDetails" preferences file under
            // "ThemeState". A missing or empty value leaves both theme buttons as the layout
            // defines them. Only "true" checks dark; any other value, null included, checks light.
            val settings: SharedPreferences =
                getSharedPreferences("themeDetails", Context.MODE_PRIVATE)

            val result: String? = settings.getString("ThemeState", "")
            if (result != "") {
                if (result.equals("true")) {
                    findViewById<RadioButton>(ViewIds.darkThemeRadioButton).isChecked =
                        true
                    findViewById<RadioButton>(ViewIds.lightThemeRadioButton).isChecked =
                        false
                } else {
                    findViewById<RadioButton>(ViewIds.darkThemeRadioButton).isChecked =
                        false
                    findViewById<RadioButton>(ViewIds.lightThemeRadioButton).isChecked =
                        true
                }
            }

            findViewById<RadioGroup>(ViewIds.themeRadioGroup).setOnCheckedChangeListener { radioGroup, i ->
                val radioButton = findViewById<RadioButton>(i)
                // isPressed is true only while the user is touching the button, so checks made in
                // code do not save or change the theme.
                if (radioButton.isPressed) {
                    when {
                        radioButton.text == resources.getString(R.string.lightTheme) -> {
                            Common.isDarkTheme = false
                            pref.saveThemeState("false")

                        }
                        radioButton.text == resources.getString(R.string.darkTheme) -> {
                            Common.isDarkTheme = true
                            pref.saveThemeState("true")
                        }
                        else -> {
                            // A button whose text matches neither theme string returns here,
                            // before anything is saved or applied.
                            return@setOnCheckedChangeListener
                        }
                    }
                    // Runs only after a known theme was pressed and saved; the same boolean drives
                    // both the stored state and the night mode.
                    applyNightMode(Common.isDarkTheme)
                }
            }

        } catch (e: Exception) {
            println(e.toString())
        }
    }

    /**
     * Clears the list first, so after each call it holds exactly these 26 entries, with ids "1" to
     * "26" in display order.
     */
    fun populateLanguages() {
        languages.clear()
        languages.add(LanguageItem("1", "English", R.drawable.flag))
        languages.add(LanguageItem("2", "(Arabic)العربية", R.drawable.flagarab))
        languages.add(LanguageItem("3", "française (French)", R.drawable.flagfrance))
        languages.add(LanguageItem("4", "Italiano (Italian)", R.drawable.flagitaly))
        languages.add(LanguageItem("5", "Español (Spanish)", R.drawable.flagspain))
        languages.add(LanguageItem("6", "Portugués (Portuguese)", R.drawable.flagportuguese))
        languages.add(LanguageItem("7", "Deutsche (German)", R.drawable.flaggerman))
        languages.add(LanguageItem("8", "bahasa (Indonesian)", R.drawable.flagindonesia))
        languages.add(LanguageItem("9", "русский (Russian)", R.drawable.flagrussia))
        languages.add(LanguageItem("10", "Malay (Malaysian)", R.drawable.flagmalaysia))
        languages.add(LanguageItem("11", "中国人 (Chinese)", R.drawable.flagchina))
        languages.add(LanguageItem("12", "(Persian) \u0641\u0627\u0631\u0633\u06cc", R.drawable.flagiran))
        languages.add(LanguageItem("13", "Türk (Turkish)", R.drawable.flagturkey))
        languages.add(LanguageItem("14", "แบบไทย (Thai)", R.drawable.flagthailand))
        languages.add(LanguageItem("15", "Tiếng Việt (Vietnamese)", R.drawable.flagvietnam))
        languages.add(LanguageItem("16", "Polskie (Polish)", R.drawable.flagpoland))
        languages.add(LanguageItem("17", "Ελληνικά (Greek)", R.drawable.flaggreece))
        languages.add(LanguageItem("18", "\u010de\u0161tina (Czech)", R.drawable.flagczech))
        languages.add(LanguageItem("19", "svenska (Swedish)", R.drawable.flagsweden))
        languages.add(LanguageItem("20", "Magyar (Hungarian)", R.drawable.flaghungary))
        languages.add(LanguageItem("21", "Norsk (Norwegian)", R.drawable.flagnorway))
        languages.add(LanguageItem("22", "日本 (Japanese)", R.drawable.flagjapan))
        languages.add(LanguageItem("23", "हिन्दी (Hindi)", R.drawable.flagindia))
        languages.add(LanguageItem("24", "Dansk (Danish)", R.drawable.flagdenmark))
        languages.add(LanguageItem("25", "한국인 (Korean)", R.drawable.flagkorea))
        languages.add(LanguageItem("26", "Suomalainen (Finish)", R.drawable.flagfinland))
    }

    /**
     * The adapter calls this with the chosen name. A null name becomes the text "null" through
     * toString, and that text is shown, saved and passed to LocaleHelper.
     */
    override fun onLanguageSelected(languageName: String?) {
        languageDialog.dismiss()
        (findViewById<TextView>(ViewIds.languageTextView)).text = languageName.toString()
        pref.saveLanguage(languageName.toString())
        // The locale is set before the restart so the new instance loads strings in the chosen
        // language. This instance is finished in its place.
        LocaleHelper.setLanguage(baseContext, languageName.toString())
        restartActivity(this)
    }

    /**
     * Has an empty body; calling it changes nothing.
     */
    fun onLanguageReset() {

    }

    /**
     * Every instance, including those started by restartActivity and onConfigurationChanged, gets
     * its resources through LocaleHelper's wrapped context. The !! throws if the system passes
     * null.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase!!))
    }

    /**
     * The default back handling runs first, then MainActivity is started explicitly as a new
     * launch.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    /**
     * Android calls this only for changes the manifest marks as handled; a new instance is started
     * in place of this one with no transition animation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The new instance rebuilds its views and strings for the new configuration, and
        // attachBaseContext applies the saved locale again.
        startActivity(Intent(this, PreferencesActivity::class.java))
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Checked on every resume, not only at creation, so a premium status changed elsewhere hides
     * the share row when the user returns.
     */
    override fun onResume() {
        super.onResume()
        if (AppHelper.isPremium(this)) {
            findViewById<LinearLayout>(ViewIds.shareLayout).visibility =
                View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.shareLayout).visibility =
                View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        notificationPermissionsRequester =
            MultiplePermissionsRequester(this, NotificationHelper.notificationPermissions())
        // Portrait is locked only below API 26; on API 26 and above this code leaves the
        // orientation unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Must come before setupViews, which reads pref at once and whose handlers use delay.
        initDependencies()
        setupViews()
    }

}

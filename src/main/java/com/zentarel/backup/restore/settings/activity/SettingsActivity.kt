/*
 * Runs the settings screen: language, backup reminder interval, light or dark theme, and links to
 * the premium and how-to screens. onCreate builds the helpers, then setupListeners copies the
 * saved interval and theme into the radio groups and attaches the listeners. Reminder radios set
 * the flags on common_backup, and scheduleBackupWork turns them into Common.repeatInterval and one
 * unique periodic ReminderWorkerClass job. A pick in the language dialog comes back through
 * onLanguageSelected, which stores and applies it and restarts the screen. The dark theme sticks
 * only with a recorded purchase; otherwise light is restored and a premium dialog opens.
 */
package com.zentarel.backup.restore.settings.activity

import adapter.LanguageAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.airbnb.lottie.LottieAnimationView
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.base.activity.MainActivity
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import com.zentarel.backup.restore.preferences.activity.HowToBackupActivity
import com.zentarel.backup.restore.preferences.activity.HowToRestoreActivity
import com.zentarel.backup.restore.premium.activity.PremiumFeaturesActivity
import com.zentarel.backup.restore.worker.ReminderWorkerClass
import admob.AdHelper
import dialogs.DialogHelper
import app.network.NetworkStatus
import listener.LanguageChangeListener
import app.locale.LocaleHelper
import model.LanguageItem
import prefs.PreferenceManager
import delay.DelayHelper
import java.util.concurrent.TimeUnit

/**
 * Implements LanguageChangeListener; its onLanguageSelected is where a language pick ends up.
 */
class SettingsActivity : AppCompatActivity(), LanguageChangeListener {
    /**
     * Assigned only in openLanguageDialog; onLanguageSelected dismisses it, and reading it before
     * the first assignment throws UninitializedPropertyAccessException.
     */
    lateinit var languageDialog: AlertDialog
    /**
     * The lateinit helpers here are assigned in initHelpers; reading one before that, or after
     * initHelpers failed partway, throws.
     */
    lateinit var networkStatus: NetworkStatus
    lateinit var restoreHelper: AdHelper
    lateinit var delay: DelayHelper
    lateinit var dialogHelper: DialogHelper
    lateinit var pref: PreferenceManager

    /**
     * Shared by every LanguageAdapter this screen builds; loadLanguages clears it before
     * refilling, so reopening the dialog does not duplicate entries.
     */
    private val languageList = ArrayList<LanguageItem>()
    /**
     * Runs before onCreate, so every resource this screen loads goes through the context
     * LocaleHelper returns; newBase!! throws if null arrives.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase!!))
    }

    /**
     * super finishes this screen first; MainActivity is then started with a plain intent on each
     * back press.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        startActivity(Intent(this@SettingsActivity, MainActivity::class.java))

    }

    /**
     * false selects MODE_NIGHT_NO and true selects MODE_NIGHT_YES; the setting is process-wide,
     * and AppCompat recreates running activities to apply it. Errors are only printed.
     */
    private fun applyNightMode(nightMode: Boolean) {
        try {
            if (!nightMode) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } catch (e: Exception) {
            println(e.toString())
        }
    }

    lateinit var themeHelper: AdHelper
    /**
     * Needs delay and pref, so initHelpers must have run first. The whole body is one try block: a
     * throw at any step is printed, and every radio state and listener after that step is left
     * unset.
     */
    private fun setupListeners() {
        try {
            // Each click here defers its work through delay.postDelayed with a 0 delay, and a
            // failed start is printed rather than thrown.
            findViewById<ImageView>(R.id.returnToMainFromSettings).setOnClickListener {
                delay.postDelayed(0) {
                    try {
                        startActivity(
                            Intent(
                                this@SettingsActivity,
                                MainActivity::class.java
                            )
                        )
                    } catch (e: Exception) {
                        println(e.toString())
                    }
                }
            }
            // Builds and opens a new language dialog on each tap.
            findViewById<LinearLayout>(R.id.languageSettingsButton).setOnClickListener { it ->
                delay.postDelayed(0) {
                    try {

                        openLanguageDialog()
                    } catch (e: Exception) {
                        println(e.toString())
                    }
                }
            }
            // The premium button and both how-to buttons each start their screen in the same
            // deferred way.
            findViewById<LinearLayout>(R.id.premiumSettingsButton).setOnClickListener { it ->
                delay.postDelayed(0) {
                    try {
                        startActivity(
                            Intent(
                                this@SettingsActivity,
                                PremiumFeaturesActivity::class.java
                            )
                        )
                    } catch (e: Exception) {
                        println(e.toString())
                    }
                }
            }
            findViewById<LinearLayout>(R.id.howToBackupSettingsButton).setOnClickListener { it ->
                delay.postDelayed(0) {
                    try {
                        startActivity(
                            Intent(
                                this@SettingsActivity,
                                HowToBackupActivity::class.java
                            )
                        )
                    } catch (e: Exception) {
                        println(e.toString())
                    }
                }
            }
            findViewById<LinearLayout>(R.id.howToRestoreSettingsButton).setOnClickListener { it ->
                delay.postDelayed(0) {
                    try {
                        startActivity(
                            Intent(
                                this@SettingsActivity,
                                HowToRestoreActivity::class.java
                            )
                        )
                    } catch (e: Exception) {
                        println(e.toString())
                    }
                }
            }

            // Runs before Common.repeatInterval is compared below, so the radios show the state
            // loadReminderInterval leaves there.
            pref.loadReminderInterval()
            // common_backup holds the three reminder flags as shared state; each branch below and
            // each listener case sets exactly one of them true, which is what scheduleBackupWork
            // reads.
            val backup = common_backup
            // Repeat intervals are in hours: never, weekly, monthly
            if (Common.repeatInterval == "8765") {

                backup.isNever = true
                backup.isWeekly = false
                backup.isMonthly = false
                findViewById<RadioButton>(R.id.monthlyRadioButton).isChecked = false
                findViewById<RadioButton>(R.id.weeklyRadioButton).isChecked = false
                findViewById<RadioButton>(R.id.neverRadioButton).isChecked = true
                // With KEEP, a job already waiting under this name stays with its schedule, so
                // opening settings does not restart the reminder timer.
                scheduleBackupWork(ExistingPeriodicWorkPolicy.KEEP)
            } else if (Common.repeatInterval == "168") {

                backup.isNever = false
                backup.isMonthly = false
                backup.isWeekly = true
                findViewById<RadioButton>(R.id.monthlyRadioButton).isChecked = false
                findViewById<RadioButton>(R.id.neverRadioButton).isChecked = false
                findViewById<RadioButton>(R.id.weeklyRadioButton).isChecked = true
                scheduleBackupWork(ExistingPeriodicWorkPolicy.KEEP)
            } else if (Common.repeatInterval == "720") {

                backup.isNever = false
                backup.isWeekly = false
                backup.isMonthly = true
                findViewById<RadioButton>(R.id.neverRadioButton).isChecked = false
                findViewById<RadioButton>(R.id.weeklyRadioButton).isChecked = false
                findViewById<RadioButton>(R.id.monthlyRadioButton).isChecked = true
                scheduleBackupWork(ExistingPeriodicWorkPolicy.KEEP)
            }
            // Attached only after the radios above were set, so those assignments do not fire it;
            // each later change calls scheduleBackupWork with the default REPLACE, swapping the
            // current job for one with the new period.
            findViewById<RadioGroup>(R.id.backupRadioGroup)
                .setOnCheckedChangeListener { radioGroup, i ->
                    val radio: RadioButton = findViewById(i)
                    // Chooses by label rather than by id, so each compared string resource must
                    // match its radio's text in the active language; a label that matches none
                    // leaves the flags and the job unchanged.
                    if (radio.text == resources.getString(R.string.weekly)) {
                        backup.isNever = false
                        backup.isMonthly = false
                        backup.isWeekly = true
                        scheduleBackupWork()

                    } else if (radio.text == resources.getString(R.string.never)) {
                        backup.isWeekly = false
                        backup.isMonthly = false
                        backup.isNever = true
                        scheduleBackupWork()

                    } else if (radio.text == resources.getString(R.string.monthly)) {
                        backup.isWeekly = false
                        backup.isNever = false
                        backup.isMonthly = true
                        scheduleBackupWork()

                    }
                }

            // Read straight from the themeDetails file: a missing or "" value keeps the layout's
            // default radios, exactly "true" checks dark, and any other value checks light.
            var themeSharedPreferences: SharedPreferences =
                getSharedPreferences("themeDetails", Context.MODE_PRIVATE)
            var themeState = themeSharedPreferences.getString("ThemeState", "")
            if (themeState != "") {
                if (themeState == "true") {
                    findViewById<RadioButton>(R.id.lightThemeRadioButton).isChecked = false
                    findViewById<RadioButton>(R.id.darkThemeRadioButton).isChecked = true
                } else {
                    findViewById<RadioButton>(R.id.lightThemeRadioButton).isChecked = true
                    findViewById<RadioButton>(R.id.darkThemeRadioButton).isChecked = false

                }
            }

            // Only changes made while the tapped radio is pressed are handled, so the programmatic
            // reset to light inside this listener fires it again but is skipped.
            findViewById<RadioGroup>(R.id.themeRadioGroup)
                .setOnCheckedChangeListener { radioGroup, i ->
                    val radio: RadioButton = findViewById(i)
                    if (radio.isPressed) {


                        if (radio.text == resources.getString(R.string.lightTheme)) {

                            Common.isDarkTheme = false
                            pref.saveThemeState("false")

                            applyNightMode(Common.isDarkTheme)
                        } else if (radio.text == resources.getString(R.string.darkTheme)) {
                            // The dark theme is only available as a premium feature
                            if (pref.isDarkThemeBought() || pref.isUnlockAllBought()) {
                                Common.isDarkTheme = true
                                pref.saveThemeState("true")
                                applyNightMode(Common.isDarkTheme)
                            } else {

                                // With no purchase recorded, the dark choice is undone: light is
                                // saved and applied, the light radio is re-checked, and then the
                                // premium dialog is offered.
                                Common.isDarkTheme = false
                                pref.saveThemeState("false")
                                applyNightMode(Common.isDarkTheme)
                                findViewById<RadioButton>(R.id.lightThemeRadioButton).isChecked =
                                    true
                                findViewById<RadioButton>(R.id.darkThemeRadioButton).isChecked = false

                                showPremiumDialog()
                            }

                        }


                    }
                }

        } catch (e: Exception) {

            println(e.toString())
        }

    }


    /**
     * Builds a new dialog on each call and keeps it in languageDialog so onLanguageSelected can
     * dismiss it.
     */
    private fun openLanguageDialog(){
        val languageDialogLayout =
            LayoutInflater.from(this)
                .inflate(
                    R.layout.change_language_dialog,
                    null
                )
        // Each call creates a fresh dialog and replaces this reference, so onLanguageSelected
        // dismisses the most recent one.
        languageDialog =
            AlertDialog.Builder(this)
                .create()

        languageDialog.setView(
            languageDialogLayout
        )
        languageDialog.setCancelable(true)
        var window =
            languageDialog.getWindow()
        // The window exists once create() has returned, so the rounded background can be set
        // before show.
        window!!.setBackgroundDrawableResource(
            R.drawable.rounded_corner_bg
        )
        // Shown before its list is wired up; the manager and adapter are attached to the same
        // inflated layout right after.
        languageDialog.show()
        languageDialog.setOnDismissListener { dialog ->


        }

        // A one-column GridLayoutManager set to VERTICAL lays the languages out one per row; it is
        // a LinearLayoutManager subclass, which is why it has that declared type.
        val layoutManager: LinearLayoutManager =
            GridLayoutManager(
                this,
                1
            )
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        languageDialogLayout.findViewById<RecyclerView>(R.id.recyclerLanguages)
            .layoutManager = layoutManager
        // Fills languageList before the adapter is built from it.
        loadLanguages()

        val adapter =
            LanguageAdapter(languageList, this)
        // The search view filters this same adapter, and only on submit, as SearchQueryListener
        // handles it.
        languageDialogLayout.findViewById<SearchView>(R.id.searchSearchView)
            .setOnQueryTextListener(
                SearchQueryListener(adapter)
            )
        adapter.refresh()
        languageDialogLayout.findViewById<RecyclerView>(R.id.recyclerLanguages)
            .setAdapter(adapter)
    }

    /**
     * Must run before setupListeners, whose listeners use delay and pref; reading an unset
     * lateinit throws.
     */
    private fun initHelpers() {
        try {

            networkStatus = NetworkStatus(this)
            restoreHelper = AdHelper(this)
            delay = DelayHelper(this)
            // dialogHelper gets its own freshly created AlertDialog, separate from languageDialog.
            dialogHelper = DialogHelper(this, AlertDialog.Builder(this).create())
            pref = PreferenceManager(this)
            themeHelper = AdHelper(this)

            // Shows the stored language under the language button; this relies on pref having been
            // assigned just before.
            findViewById<TextView>(R.id.changeLanguageText).text = pref.getLanguage()

        } catch (e: Exception) {

            println(e.toString())
        }
    }

    /**
     * Reuses the delete-caution layout as a premium prompt: its text becomes the premium notice,
     * its confirm button reads buy, and a looping premium animation plays. Buy opens
     * PremiumFeaturesActivity and closes the dialog; cancel only closes it. Setup errors are
     * printed.
     */
    private fun showPremiumDialog() {
        try {
            val deleteCautionLayout =
                LayoutInflater.from(this)
                    .inflate(
                        R.layout.delete_caution_dialog,
                        null
                    )

            val dialog =
                AlertDialog.Builder(this).create();
            dialog.setView(
                deleteCautionLayout
            )
            dialog.setCancelable(true)
            val window = dialog.getWindow()
            window!!.setBackgroundDrawableResource(
                R.drawable.rounded_corner_bg
            )

            deleteCautionLayout.findViewById<LottieAnimationView>(R.id.premiumLottie)
                .setAnimation(R.raw.premium_lottie)

            deleteCautionLayout.findViewById<LottieAnimationView>(R.id.premiumLottie).loop(true)
            // Only the text of the layout's confirm button and info text changes here; their ids
            // stay those of the delete-caution layout.
            deleteCautionLayout.findViewById<Button>(R.id.deletePhoneButton).text =
                resources.getString(R.string.buy)

            deleteCautionLayout.findViewById<LottieAnimationView>(R.id.premiumLottie)
                .playAnimation()
            deleteCautionLayout.findViewById<TextView>(R.id.deleteCautionInfoText)
                .setText(resources.getString(R.string.itsAPremiumFeaturePlease))
            dialog.show()
            dialog.setOnDismissListener { dialog ->

            }
            deleteCautionLayout.findViewById<Button>(R.id.deletePhoneButton).setOnClickListener {
                try {
                    startActivity(
                        (
                                Intent(
                                    this@SettingsActivity,
                                    PremiumFeaturesActivity::class.java
                                )
                                )
                    )
                } catch (e: Exception) {
                    println(e.toString())
                }

                // Runs even when startActivity failed, because the catch above only prints.
                dialog.dismiss()
            }
            deleteCautionLayout.findViewById<Button>(R.id.cancelDeleteCaution).setOnClickListener {

                dialog.dismiss()
            }


        } catch (e: Exception) {
            println(e.toString())
        }
    }


    /**
     * Maps the flags to an interval in hours and enqueues the one periodic ReminderWorkerClass job:
     * KEEP leaves a job already enqueued as it is, REPLACE puts the new interval in its place. The
     * checks run in order, so if several flags are true, weekly wins, then never, then monthly.
     * Example: weekly gives "168", a 168-hour period.
     */
    private fun scheduleBackupWork(policy: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.REPLACE) {

        val backup = common_backup

        if (backup.isMonthly) {
            Common.repeatInterval = "720"
        }
        if (backup.isNever) {
            Common.repeatInterval = "8765"
        }

        if (backup.isWeekly) {
            Common.repeatInterval = "168"
        }

        Common.isNotManualReminder = true
        // Common.repeatInterval!! throws if no flag was true and it held no value already, and
        // toLong throws on a non-numeric value. Example: "720" becomes a 720-hour period.
        val request: PeriodicWorkRequest =
            PeriodicWorkRequest.Builder(
                ReminderWorkerClass::class.java,
                Common.repeatInterval!!.toLong(),
                TimeUnit.HOURS
            )
                .build()
        // Unique under the worker's name, which the preferences screen uses too, so one reminder
        // job runs at a time.
        WorkManager.getInstance().enqueueUniquePeriodicWork(ReminderWorkerClass::class.java.name, policy, request)
        println("uuid: " + request.id)

        // Stores the new request id with its interval (under KEEP the job enqueued earlier stays).
        pref.saveBackupSchedule(request.id.toString(),
            Common.repeatInterval.toString()
        )
    }

    /**
     * Called only for configuration changes the manifest declares this activity handles; for other
     * changes the system recreates the activity itself.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Starts a fresh copy of this screen in place of this one, with no transition animation,
        // so it loads resources for the new configuration.
        startActivity(Intent(this, SettingsActivity::class.java))
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * The new activity's attachBaseContext wraps its context again through LocaleHelper, so a
     * language set just before shows up in the restarted screen.
     */
    private fun restartSettings(context: Context) {
        context.startActivity(Intent(context, SettingsActivity::class.java))
        finish()
    }


    /**
     * Clears the list, then adds 26 fixed entries in display order, each with an id string from
     * "1" to "26", a shown label and a flag drawable.
     */
    private fun loadLanguages() {
        languageList.clear()
        languageList.add(LanguageItem("1", "English", R.drawable.flag)) // English

        languageList.add(
            LanguageItem("2", "(Arabic)العربية", R.drawable.flagarab)
        ) // Arabic

        languageList.add(
            LanguageItem("3", "française (French)", R.drawable.flagfrance)
        ) // French


        languageList.add(
            LanguageItem("4", "Italiano (Italian)", R.drawable.flagitaly)
        ) // Italian

        languageList.add(
            LanguageItem("5", "Español (Spanish)", R.drawable.flagspain)
        ) // Spanish

        languageList.add(
            LanguageItem("6", "Portugués (Portuguese)", R.drawable.flagportuguese)
        ) // Portuguese

        languageList.add(
            LanguageItem("7", "Deutsche (German)", R.drawable.flaggerman)
        ) // German



        languageList.add(
            LanguageItem("8", "bahasa (Indonesian)", R.drawable.flagindonesia)
        ) // Indonesian

        languageList.add(
            LanguageItem("9", "русский (Russian)", R.drawable.flagrussia)
        ) // Russian

        languageList.add(
            LanguageItem("10", "Malay (Malaysian)", R.drawable.flagmalaysia)
        ) // Malay

        languageList.add(
            LanguageItem("11", "中国人 (Chinese)", R.drawable.flagchina)
        ) // Chinese

        languageList.add(
            LanguageItem("12", "(Persian) فارسی", R.drawable.flagiran)
        ) // Persian

        languageList.add(
            LanguageItem("13", "Türk (Turkish)", R.drawable.flagturkey)
        ) // Turkish

        languageList.add(
            LanguageItem("14", "แบบไทย (Thai)", R.drawable.flagthailand)
        ) // Thai

        languageList.add(
            LanguageItem("15", "Tiếng Việt (Vietnamese)", R.drawable.flagvietnam)
        ) // Vietnamese

        languageList.add(
            LanguageItem("16", "Polskie (Polish)", R.drawable.flagpoland)
        ) // Polish

        languageList.add(
            LanguageItem("17", "Ελληνικά (Greek)", R.drawable.flaggreece)
        ) // Greek

        languageList.add(
            LanguageItem("18", "čeština (Czech)", R.drawable.flagczech)
        ) // Czech

        languageList.add(
            LanguageItem("19", "svenska (Swedish)", R.drawable.flagsweden)
        ) // Swedish

        languageList.add(
            LanguageItem("20", "Magyar (Hungarian)", R.drawable.flaghungary)
        ) // Hungarian

        languageList.add(
            LanguageItem("21", "Norsk (Norwegian)", R.drawable.flagnorway)
        ) // Norwegian

        languageList.add(
            LanguageItem("22", "日本 (Japanese)", R.drawable.flagjapan)
        ) // Japanese

        languageList.add(LanguageItem("23", "हिन्दी (Hindi)", R.drawable.flagindia)) // Hindi

        languageList.add(
            LanguageItem("24", "Dansk (Danish)", R.drawable.flagdenmark)
        ) // Danish


        languageList.add(
            LanguageItem("25", "한국인 (Korean)", R.drawable.flagkorea)
        ) // Korean

        languageList.add(
            LanguageItem("26", "Suomalainen (Finish)", R.drawable.flagfinland)
        ) // Finnish


    }
    /**
     * The layout is set first, then the helpers are built, then the listeners are attached; the
     * listeners look up views in activity_settings and read the helpers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Below API 26 (O) the screen is locked to portrait; from O on, the orientation stays as
        // otherwise declared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
             requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }


        initHelpers()
        setupListeners()
    }

    fun onDismissed() {

    }

    /**
     * The dialog closes, the label and the saved value update, the locale is set on baseContext,
     * and then restartSettings replaces this screen. A null language goes through toString and
     * becomes the text "null".
     */
    override fun onLanguageSelected(language: String?) {

        languageDialog.dismiss()
        findViewById<TextView>(R.id.changeLanguageText).text = language.toString()
        pref.saveLanguage(language.toString())
        LocaleHelper.setLanguage(baseContext, language.toString())
        restartSettings(this)

    }

}

/*
 * Runs the restore screen: a tabbed pager of storage pages, a home button and a sort dialog.
 * onViewCreated first builds the helpers and the pager, then wires the buttons. The sort dialog
 * presets its toggles from Common.sortBy and Common.isAscending, and each tap on a toggle writes
 * straight back to those fields. Apply asks the page on screen to refresh before dismissing. Each
 * dismissal of the dialog calls PrefHelper.saveSortOrder, so the two Common fields are the state
 * this dialog shares with the pages and the stored preferences.
 */
package com.zentarel.backup.restore.restore.base.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.base.activity.MainActivity
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import app.pager.PagerAdapter
import base.BaseFragment
import listener.LanguageChangeListener
import delay.DelayHelper
import statusbar.StatusBarHelper
import prefs.PrefHelper
import dialogs.DialogHelper

/**
 * Hosts the pager and the sort dialog. As the spinner's OnItemSelectedListener it also maps a
 * spinner pick onto Common.isAscending.
 */
class RestoreMainFragment : BaseFragment(), LanguageChangeListener,
    AdapterView.OnItemSelectedListener {

    /**
     * initViewPager assigns these four during onViewCreated. Reading a lateinit field before that,
     * or after an exception in initViewPager stopped before its assignment, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var delay: DelayHelper
    lateinit var dialogHelper: DialogHelper
    lateinit var pref: PrefHelper
    lateinit var viewpagerAdapter: PagerAdapter

    /**
     * The page on screen, as the pager's adapter added it: FragmentStateAdapter tags each page's
     * fragment "f" and its item id. onConfirmClicked calls its refreshFiles.
     */
    val currentPage: BaseFragment
        get() = childFragmentManager.findFragmentByTag("f" + viewpagerAdapter.getItemId(
            requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem)) as BaseFragment

    /**
     * Only inflates the layout. Pager and listener setup waits for onViewCreated, because that
     * code calls requireView() and viewLifecycleOwner, which need the view to exist.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_restore_main, container, false)
    }

    /**
     * initViewPager must run before setupClickListeners, because the home and sort handlers use
     * delay and pref, which initViewPager creates.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewPager()
        setupClickListeners()
    }

    private fun initViewPager() {
        // Any exception here is printed to standard output and swallowed. Fields after the failing
        // step stay unset, and setupClickListeners still runs.
        try {
            delay = DelayHelper(requireContext())
            dialogHelper = DialogHelper(
                requireContext(),
                AlertDialog.Builder(requireContext()).create()
            )
            pref = PrefHelper(requireContext())

            // The adapter is bound to the child fragment manager and the view's lifecycle, not the
            // fragment's, so page fragments live in childFragmentManager. That is where
            // currentPage looks them up by tag.
            viewpagerAdapter = PagerAdapter(childFragmentManager, viewLifecycleOwner.lifecycle)
            requireView().findViewById<ViewPager2>(R.id.viewPager).apply {
                adapter = viewpagerAdapter
            }

            val tabLayout = requireView().findViewById<TabLayout>(R.id.tabLayout)
            val viewPager = requireView().findViewById<ViewPager2>(R.id.viewPager)

            // attach() comes after the adapter is set because TabLayoutMediator needs ViewPager2
            // to have an adapter when it attaches. The mediator then calls configureTab once for
            // each page position.
            TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                configureTab(tab, position)
            }.attach()

            // The callback runs later, on each page change, outside the surrounding try. The cast
            // to AppCompatActivity throws there if the host activity is not one.
            viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    StatusBarHelper.applyStatusBar(activity as AppCompatActivity)
                }
            })
        } catch (e: Exception) {
            println(e.toString())
        }
    }

    /**
     * The mediator calls this once per position. Every call also moves the pager back to page 0.
     * Position 0 is local storage, 1 is Google Drive and 2 is Dropbox; any other position falls
     * back to the local storage icon and label.
     */
    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem = 0
        // The when expression both sets the icon as a side effect and returns the label string.
        // For example, position 1 sets ic_google_drive and yields getString(R.string.googleDrive).
        tab.text = when (position) {

            0 -> {
                tab.setIcon(R.drawable.ic_local)
                getString(R.string.localStorage)
            }

            1 -> {
                tab.setIcon(R.drawable.ic_google_drive)
                getString(R.string.googleDrive)
            }

            2 -> {
                tab.setIcon(R.drawable.ic_dropbox)
                getString(R.string.dropBox)
            }

            else -> {
                tab.setIcon(R.drawable.ic_local)
                getString(R.string.localStorage)
            }
        }
    }

    /**
     * Both lookups run inside one try. If the home button is missing, the exception skips wiring
     * the sort button too.
     */
    private fun setupClickListeners() {
        try {
            requireView().findViewById<ImageView>(R.id.homeButton).setOnClickListener { onHomeClicked(it) }
            requireView().findViewById<Button>(R.id.sortButton).setOnClickListener { onSortButtonClicked(it) }
        } catch (e: Exception) {
            println(e.toString())
        }
    }

    /**
     * The MainActivity launch is handed to delay.postDelayed with an argument of 20 rather than
     * started inline. The try only covers scheduling, not the launch itself.
     */
    private fun onHomeClicked(view: View) {
        try {
            delay.postDelayed(20) {
                val intent = Intent(activity, MainActivity::class.java)
                startActivity(intent)
            }
        } catch (e: Exception) {
            println(e.toString())
        }
    }

    /**
     * Wraps showSortDialog so that a failure while building or presetting the dialog is printed
     * rather than thrown from the click.
     */
    private fun onSortButtonClicked(view: View) {
        try {
            showSortDialog()
        } catch (e: Exception) {
            println(e.toString())
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun showSortDialog() {
        // A fresh dialog is inflated on every tap. Its toggle states come from Common, not from
        // any earlier dialog, so state from a previous dialog does not carry over.
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.sort_dialog, null)
        val dialog = AlertDialog.Builder(requireContext()).create()
        dialog.setView(dialogView)
        dialog.setCancelable(true)
        // window is read after create() and before show(), so the rounded background is in place
        // when the dialog first draws.
        dialog.window!!.setBackgroundDrawableResource(R.drawable.rounded_corner_bg)
        dialog.show()

        // setCancelable(true) lets back or an outside tap dismiss the dialog too. Every dismissal
        // path, including Cancel and Apply, reaches saveSortOrder.
        dialog.setOnDismissListener {
            pref.saveSortOrder()
        }

        // The listener is set before the adapter. Selections from the spinner go to
        // onItemSelected, which overwrites Common.isAscending.
        dialogView.findViewById<Spinner>(R.id.sortSpinner)
            .onItemSelectedListener = this
        // The order here fixes the spinner positions: 0 is ascending and 1 is descending.
        // onItemSelected relies on that order.
        val data = arrayOf(
            resources.getString(R.string.ascending),
            resources.getString(R.string.descending)
        )
        val adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, data)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        dialogView.findViewById<Spinner>(R.id.sortSpinner).adapter = adapter

        // The ascending and descending toggles act as a pair, and exactly one of them is shown
        // selected. The selected one gets white text and its _sl icon; the other gets
        // dis_light_color text and its _un icon.
        if (Common.isAscending) {
            dialogView.findViewById<ToggleButton>(R.id.ascendingToggle).isChecked = true
            dialogView.findViewById<ToggleButton>(R.id.descendingToggle).isChecked = false
            dialogView.findViewById<ToggleButton>(R.id.ascendingToggle)
                .setTextColor(resources.getColor(R.color.white))
            dialogView.findViewById<ToggleButton>(R.id.descendingToggle)
                .setTextColor(resources.getColor(R.color.dis_light_color))
            dialogView.findViewById<ToggleButton>(R.id.ascendingToggle)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_ascending_sl),
                    null,
                    null,
                    null
                )
            dialogView.findViewById<ToggleButton>(R.id.descendingToggle)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_descending_un),
                    null,
                    null,
                    null
                )
        } else {
            dialogView.findViewById<ToggleButton>(R.id.ascendingToggle).isChecked = false
            dialogView.findViewById<ToggleButton>(R.id.descendingToggle).isChecked = true
            dialogView.findViewById<ToggleButton>(R.id.ascendingToggle)
                .setTextColor(resources.getColor(R.color.dis_light_color))
            dialogView.findViewById<ToggleButton>(R.id.descendingToggle)
                .setTextColor(resources.getColor(R.color.white))
            dialogView.findViewById<ToggleButton>(R.id.ascendingToggle)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_ascending_un),
                    null,
                    null,
                    null
                )
            dialogView.findViewById<ToggleButton>(R.id.descendingToggle)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_descending_sl),
                    null,
                    null,
                    null
                )
        }

        // The match is exact and case-sensitive against the same strings the sort handlers store.
        // For example, sortBy "Size" checks only sizeToggle. A value that matches no branch leaves
        // the three toggles as the layout inflated them.
        when (Common.sortBy) {
            "Name" -> {
                dialogView.findViewById<ToggleButton>(R.id.nameToggle).isChecked = true
                dialogView.findViewById<ToggleButton>(R.id.dateToggle).isChecked = false
                dialogView.findViewById<ToggleButton>(R.id.sizeToggle).isChecked = false
                dialogView.findViewById<ToggleButton>(R.id.nameToggle)
                    .setTextColor(resources.getColor(R.color.white))
                dialogView.findViewById<ToggleButton>(R.id.dateToggle)
                    .setTextColor(resources.getColor(R.color.dis_light_color))
                dialogView.findViewById<ToggleButton>(R.id.sizeToggle)
                    .setTextColor(resources.getColor(R.color.dis_light_color))
                dialogView.findViewById<ToggleButton>(R.id.nameToggle)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_sort_name_sl),
                        null,
                        null,
                        null
                    )
                dialogView.findViewById<ToggleButton>(R.id.dateToggle)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_sort_by_date_un),
                        null,
                        null,
                        null
                    )
                dialogView.findViewById<ToggleButton>(R.id.sizeToggle)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_sort_size_un),
                        null,
                        null,
                        null
                    )
            }

            "Size" -> {
                dialogView.findViewById<ToggleButton>(R.id.nameToggle).isChecked = false
                dialogView.findViewById<ToggleButton>(R.id.dateToggle).isChecked = false
                dialogView.findViewById<ToggleButton>(R.id.sizeToggle).isChecked = true
                dialogView.findViewById<ToggleButton>(R.id.nameToggle)
                    .setTextColor(resources.getColor(R.color.dis_light_color))
                dialogView.findViewById<ToggleButton>(R.id.sizeToggle)
                    .setTextColor(resources.getColor(R.color.white))
                dialogView.findViewById<ToggleButton>(R.id.dateToggle)
                    .setTextColor(resources.getColor(R.color.dis_light_color))
                dialogView.findViewById<ToggleButton>(R.id.nameToggle)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_sort_name_un),
                        null,
                        null,
                        null
                    )
                dialogView.findViewById<ToggleButton>(R.id.dateToggle)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_sort_by_date_un),
                        null,
                        null,
                        null
                    )
                dialogView.findViewById<ToggleButton>(R.id.sizeToggle)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_sort_size_sl),
                        null,
                        null,
                        null
                    )
            }

            "Date" -> {
                dialogView.findViewById<ToggleButton>(R.id.nameToggle).isChecked = false
                dialogView.findViewById<ToggleButton>(R.id.dateToggle).isChecked = true
                dialogView.findViewById<ToggleButton>(R.id.sizeToggle).isChecked = false
                dialogView.findViewById<ToggleButton>(R.id.nameToggle)
                    .setTextColor(resources.getColor(R.color.dis_light_color))
                dialogView.findViewById<ToggleButton>(R.id.sizeToggle)
                    .setTextColor(resources.getColor(R.color.dis_light_color))
                dialogView.findViewById<ToggleButton>(R.id.dateToggle)
                    .setTextColor(resources.getColor(R.color.white))
                dialogView.findViewById<ToggleButton>(R.id.nameToggle)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_sort_name_un),
                        null,
                        null,
                        null
                    )
                dialogView.findViewById<ToggleButton>(R.id.dateToggle)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_sort_by_date_sl),
                        null,
                        null,
                        null
                    )
                dialogView.findViewById<ToggleButton>(R.id.sizeToggle)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_sort_size_un),
                        null,
                        null,
                        null
                    )
            }
        }

        // Each listener captures dialogView, so its handler restyles the toggles of this dialog
        // instance only.
        dialogView.findViewById<ToggleButton>(R.id.nameToggle).setOnClickListener {
            onSortNameClicked(
                dialogView,
                it
            )
        }
        dialogView.findViewById<ToggleButton>(R.id.dateToggle).setOnClickListener {
            onSortDateClicked(
                dialogView,
                it
            )
        }
        dialogView.findViewById<ToggleButton>(R.id.sizeToggle).setOnClickListener {
            onSortSizeClicked(
                dialogView,
                it
            )
        }
        dialogView.findViewById<ToggleButton>(R.id.ascendingToggle).setOnClickListener {
            onAscendingClicked(
                dialogView,
                it
            )
        }
        dialogView.findViewById<ToggleButton>(R.id.descendingToggle).setOnClickListener {
            onDescendingClicked(
                dialogView,
                it
            )
        }
        // Apply goes through onConfirmClicked with the dialog so that the refresh happens before
        // the dismissal. Cancel dismisses at once. Cancel does not undo choices already written to
        // Common, and it still triggers saveSortOrder.
        dialogView.findViewById<Button>(R.id.applyButton).setOnClickListener { onConfirmClicked(it, dialog) }
        dialogView.findViewById<Button>(R.id.cancelButton)
            .setOnClickListener { dialog.dismiss() }
    }

    /**
     * Checked states are forced after the tap because a ToggleButton flips itself before its click
     * listener runs. For example, tapping an already-checked nameToggle unchecks it, and then this
     * handler checks it again, so one of the three sort-field toggles stays selected.
     */
    private fun onSortNameClicked(mainDialogView: View, view: View) {
        mainDialogView.findViewById<ToggleButton>(R.id.nameToggle).setTextColor(resources.getColor(R.color.white))
        mainDialogView.findViewById<ToggleButton>(R.id.dateToggle)
            .setTextColor(resources.getColor(R.color.dis_light_color))
        mainDialogView.findViewById<ToggleButton>(R.id.sizeToggle)
            .setTextColor(resources.getColor(R.color.dis_light_color))
        mainDialogView.findViewById<ToggleButton>(R.id.nameToggle).isChecked = true
        mainDialogView.findViewById<ToggleButton>(R.id.sizeToggle).isChecked = false
        mainDialogView.findViewById<ToggleButton>(R.id.dateToggle).isChecked = false
        // The value stored must match the "Name" branch in showSortDialog, or a reopened dialog
        // would show no field selected.
        Common.sortBy = "Name"
        mainDialogView.findViewById<ToggleButton>(R.id.nameToggle)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawable(R.drawable.ic_sort_name_sl),
                null,
                null,
                null
            )
        mainDialogView.findViewById<ToggleButton>(R.id.dateToggle)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawable(R.drawable.ic_sort_by_date_un),
                null,
                null,
                null
            )

        mainDialogView.findViewById<ToggleButton>(R.id.sizeToggle)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawable(R.drawable.ic_sort_size_un),
                null,
                null,
                null
            )
    }

    /**
     * Mirrors onSortNameClicked for the date field: dateToggle gets white text, a checked state
     * and the _sl icon, and the other two get the dimmed colour and _un icons.
     */
    private fun onSortDateClicked(mainDialogView: View, view: View) {
        mainDialogView.findViewById<ToggleButton>(R.id.nameToggle)
            .setTextColor(resources.getColor(R.color.dis_light_color))
        mainDialogView.findViewById<ToggleButton>(R.id.dateToggle).setTextColor(resources.getColor(R.color.white))
        mainDialogView.findViewById<ToggleButton>(R.id.sizeToggle)
            .setTextColor(resources.getColor(R.color.dis_light_color))
        mainDialogView.findViewById<ToggleButton>(R.id.nameToggle).isChecked = false
        mainDialogView.findViewById<ToggleButton>(R.id.sizeToggle).isChecked = false
        mainDialogView.findViewById<ToggleButton>(R.id.dateToggle).isChecked = true

        // Written at tap time, before Apply, so the page refreshed by onConfirmClicked reads
        // "Date" from Common.
        Common.sortBy = "Date"

        mainDialogView.findViewById<ToggleButton>(R.id.nameToggle)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawable(R.drawable.ic_sort_name_un),
                null,
                null,
                null
            )
        mainDialogView.findViewById<ToggleButton>(R.id.dateToggle)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawable(R.drawable.ic_sort_by_date_sl),
                null,
                null,
                null
            )

        mainDialogView.findViewById<ToggleButton>(R.id.sizeToggle)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawable(R.drawable.ic_sort_size_un),
                null,
                null,
                null
            )
    }

    /**
     * Mirrors the other two field handlers with sizeToggle as the selected one. Note that
     * dateToggle here uses ic_sort_by_date_un, the same unselected drawable as in the other
     * handlers.
     */
    private fun onSortSizeClicked(mainDialogView: View, view: View) {
        mainDialogView.findViewById<ToggleButton>(R.id.nameToggle)
            .setTextColor(resources.getColor(R.color.dis_light_color))
        mainDialogView.findViewById<ToggleButton>(R.id.dateToggle)
            .setTextColor(resources.getColor(R.color.dis_light_color))
        mainDialogView.findViewById<ToggleButton>(R.id.sizeToggle).setTextColor(resources.getColor(R.color.white))
        mainDialogView.findViewById<ToggleButton>(R.id.nameToggle).isChecked = false
        mainDialogView.findViewById<ToggleButton>(R.id.sizeToggle).isChecked = true
        mainDialogView.findViewById<ToggleButton>(R.id.dateToggle).isChecked = false

        // Must stay spelled "Size" to match the branch in showSortDialog that restores this
        // selection.
        Common.sortBy = "Size"


        mainDialogView.findViewById<ToggleButton>(R.id.nameToggle)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawable(R.drawable.ic_sort_name_un),
                null,
                null,
                null
            )
        mainDialogView.findViewById<ToggleButton>(R.id.dateToggle)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawable(R.drawable.ic_sort_by_date_un),
                null,
                null,
                null
            )

        mainDialogView.findViewById<ToggleButton>(R.id.sizeToggle)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawable(R.drawable.ic_sort_size_sl),
                null,
                null,
                null
            )
    }

    /**
     * Re-checks ascendingToggle after its own tap may have unchecked it, and clears
     * descendingToggle. This keeps the pair mutually exclusive, with one of the two always
     * selected.
     */
    private fun onAscendingClicked(mainDialogView: View, view: View) {
        mainDialogView.findViewById<ToggleButton>(R.id.ascendingToggle).isChecked = true
        mainDialogView.findViewById<ToggleButton>(R.id.descendingToggle).isChecked = false
        mainDialogView.findViewById<ToggleButton>(R.id.ascendingToggle)
            .setTextColor(resources.getColor(R.color.white))
        mainDialogView.findViewById<ToggleButton>(R.id.descendingToggle)
            .setTextColor(resources.getColor(R.color.dis_light_color))

        // Takes effect in Common immediately. The spinner's onItemSelected writes this same field,
        // so whichever runs last decides the order.
        Common.isAscending = true


        mainDialogView.findViewById<ToggleButton>(R.id.ascendingToggle)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawable(R.drawable.ic_ascending_sl),
                null,
                null,
                null
            )
        mainDialogView.findViewById<ToggleButton>(R.id.descendingToggle)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawable(R.drawable.ic_descending_un),
                null,
                null,
                null
            )
    }

    /**
     * Mirror of onAscendingClicked: descendingToggle becomes checked, white and _sl, and
     * ascendingToggle becomes dimmed and _un.
     */
    private fun onDescendingClicked(mainDialogView: View, view: View) {
        mainDialogView.findViewById<ToggleButton>(R.id.ascendingToggle).isChecked = false
        mainDialogView.findViewById<ToggleButton>(R.id.descendingToggle).isChecked = true
        mainDialogView.findViewById<ToggleButton>(R.id.ascendingToggle)
            .setTextColor(resources.getColor(R.color.dis_light_color))
        mainDialogView.findViewById<ToggleButton>(R.id.descendingToggle)
            .setTextColor(resources.getColor(R.color.white))

        // Stored right away. A later Apply refreshes the current page with descending order; a
        // Cancel leaves it set too.
        Common.isAscending = false


        mainDialogView.findViewById<ToggleButton>(R.id.ascendingToggle)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawable(R.drawable.ic_ascending_un),
                null,
                null,
                null
            )
        mainDialogView.findViewById<ToggleButton>(R.id.descendingToggle)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawable(R.drawable.ic_descending_sl),
                null,
                null,
                null
            )
    }

    /**
     * Dismissal runs after the current page's refreshFiles. Because dismissing fires the
     * listener set in showSortDialog, pref.saveSortOrder() also runs after that call.
     */
    private fun onConfirmClicked(view: View, dialog: AlertDialog) {
        // currentPage is resolved inside the posted block, so it is the page on screen when the
        // block runs, not when Apply was tapped.
        delay.postDelayed(0) {
            currentPage.refreshFiles()
            dialog.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onActionSelected() {

    }

    override fun onLanguageSelected(message: String) {

    }

    /**
     * Does nothing on the host itself. The sort refresh is sent to the visible child page through
     * currentPage.refreshFiles instead.
     */
    override fun refreshFiles() {

    }

    /**
     * Maps a spinner position onto the sort direction using the order of the data array: position
     * 0 sets isAscending to true, and position 1 sets it to false.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        Common.isAscending = position == 0
    }

    /**
     * Leaves Common.isAscending as it was when the spinner loses its selection.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}

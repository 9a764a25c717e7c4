/*
 * Shows the launchable installed apps and lets the user toggle each one's state, saving every
 * change as "exclude_list" through SessionManager. onCreate runs initUtils (locale, settings,
 * preference listener, ads) and then setUpViews, which builds the adapter and starts a background
 * scan whose result replaces allApps on the main thread. allApps holds every scanned entry and
 * filteredApps holds the search matches; filteredApps is handed to the adapter and is only changed
 * in place with clear and addAll. When "exclude_list" changes in the "app_session" preferences,
 * onSharedPreferenceChanged reloads allApps from the store and reapplies the current query.
 */
package evbetra.app.speakerlouder90.activities

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SearchView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.adapters.InstalledAppsAdapter
import evbetra.app.speakerlouder90.adapters.OnAppClickListener
import evbetra.app.speakerlouder90.model.InstalledApps
import evbetra.app.speakerlouder90.utils.AdManager
import evbetra.app.speakerlouder90.utils.AppSettings
import evbetra.app.speakerlouder90.utils.SessionManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Locale

/**
 * ExcludeAppsActivity
 *
 * Lists the launchable installed apps and lets the user mark the ones to exclude;
 * the list is kept by [SessionManager] under the "exclude_list" key.
 */

class ExcludeAppsActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener{

    // Views
    private var searchView : SearchView? = null
    /**
     * Comes from the menu's action view, so it stays null until onCreateOptionsMenu runs, possibly
     * after the scan has finished.
     */
    private var selectAllCheckBox : CheckBox? = null
    private var recyclerView : RecyclerView? = null
    /**
     * Created in setUpViews before loadInstalledApps, which dereferences it with !!.
     */
    private var loadingDialog : AlertDialog? = null

    // Utils
    private var settings : SessionManager? = null
    /**
     * System locale used to lowercase names, packages and queries; set in initUtils before any
     * filtering can run.
     */
    private var locale : Locale? = null
    private var adapter: InstalledAppsAdapter? = null
    /**
     * Every scanned app, sorted by label; this whole list is what gets saved as "exclude_list".
     */
    private var allApps : ArrayList< InstalledApps > = ArrayList()
    /**
     * Search matches shown by the adapter; click positions index into this list, not allApps.
     */
    private var filteredApps : ArrayList< InstalledApps > = ArrayList()
    private var googleAds: AdManager? = null

    // Preferences
    private var sessionPrefs : SharedPreferences? = null


    /****  Overrides  ****/

    override fun onCreate(_savedInstanceState: Bundle?) {

        logError("onCreate", null)

        super.onCreate(_savedInstanceState)
        setContentView(R.layout.activity_exclude_apps)

        // Must come first: the scan started from setUpViews reads settings, and click handlers use
        // googleAds.
        initUtils()
        setUpViews()
    }

    override fun onCreateOptionsMenu(_menu: Menu?): Boolean {

        logError("onCreateOptionsMenu", null)

        menuInflater.inflate(R.menu.exclude_apps_menu, _menu)

        // Init the search view
        searchView = _menu!!.findItem(R.id.item_search).actionView as SearchView
        selectAllCheckBox = _menu.findItem(R.id.item_check_all).actionView as CheckBox

        searchView?.queryHint = getString(R.string.hint_search_apps)

        // The SearchView's inner text field and plate are framework ids, looked up by name; the
        // safe calls skip styling if a view is not found.
        val srcTextId = resources.getIdentifier("android:id/search_src_text", null, null)

        searchView?.findViewById<EditText?>(srcTextId)?.backgroundTintList = ContextCompat.getColorStateList(this, R.color.white)

        val plateId = resources.getIdentifier("android:id/search_plate", null, null)

        searchView?.findViewById<ViewGroup?>(plateId)?.setBackgroundResource(
            R.drawable.bg_search_view
        )

        // Listen for queries
        searchView?.setOnQueryTextListener( object  : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(_query: String): Boolean {

                logError("onQueryTextSubmit : query = $_query", null)

                // Returning false leaves submit to SearchView's default handling, since filtering
                // already happened as the text changed.
                return false
            }

            override fun onQueryTextChange(_query: String): Boolean {

                logError("onQueryTextChange : query = $_query", null)

                // Case-insensitive substring match on label or package: query "Map" becomes "map"
                // and keeps "Google Maps" or "com.example.maps"; an empty query keeps every app.
                filteredApps.clear()
                filteredApps.addAll(allApps.filter {
                    it.appName.lowercase(locale!!).contains(_query.lowercase(locale!!))
                            || it.packageName.lowercase(locale!!).contains(_query.lowercase(locale!!))
                })
                adapter?.notifyDataSetChanged()
                return false
            }
        } )


        // isPressed limits this to real taps, so updateSelectAllCheckBox setting isChecked in code
        // does not flip every app.
        selectAllCheckBox?.setOnCheckedChangeListener { _buttonView, _isChecked ->

            if(_buttonView.isPressed) {

                AppSettings.hideKeyboard(this, settings, googleAds!!)

                // update checkboxes
                filteredApps.forEach {
                    it.state = _isChecked
                    it.isUserEdited = true
                }
                // Every app is set, not only the search matches, so select-all ignores the current
                // query.
                allApps.forEach {
                    it.state = _isChecked
                    it.isUserEdited = true
                }

                adapter?.notifyDataSetChanged()

                // update data
                settings?.putList(
                    "exclude_list",
                    allApps as ArrayList<Any>
                )
            }
        }

        updateSelectAllCheckBox()

        return super.onCreateOptionsMenu(_menu)
    }


    @SuppressLint("QueryPermissionsNeeded")
    private fun loadInstalledApps() {

        logError("getInstalledApps", null)

        // Show loading dialog
        if(!loadingDialog!!.isShowing)
            loadingDialog?.show()

        // The scan runs on a background dispatcher and fills its own list. The lists the adapter
        // reads, the stored list and the dialog are updated back on the main thread.
        GlobalScope.launch {

                val scannedApps = ArrayList<InstalledApps>()

                // Retrieve the stored app states
                val excludedApps = (settings?.getList(
                    "exclude_list",
                    InstalledApps::class.java
                ) as? ArrayList<InstalledApps>) ?: ArrayList()

                val appsListRemoteConfig: String? = settings?.getString("remote_config_apps_list")

                val packageManager = packageManager
                // Lists every installed application; only those with a launch intent are kept
                // below.
                val apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)

                for (packageInfo in apps) {
                    val appName = packageManager.getApplicationLabel(packageInfo).toString()

                    // Entries with a null package name are skipped.
                    val packageName = packageInfo.packageName ?: continue
                    // Avoid adding the app itself
                    if (packageName != this@ExcludeAppsActivity.packageName) {
                        val launchIntent =
                            packageManager.getLaunchIntentForPackage(
                                packageName
                            )

                        if (launchIntent != null) {
                            // state comes from AppSettings.isAppExcluded, while isUserEdited
                            // carries over whether the stored entry for this package was edited
                            // before.
                            scannedApps.add(
                                InstalledApps(
                                    appName,
                                    packageName,
                                    AppSettings.isAppExcluded(
                                        packageName,
                                        excludedApps,
                                        appsListRemoteConfig!!
                                    ),
                                    isPackageExcluded(packageName, excludedApps)
                                )
                            )
                        }
                    }
                }

                // sort apps
                scannedApps.sortWith(AppLabelComparator)

                runOnUiThread {
                    allApps.clear()
                    // The list saved below is this scan, so apps no longer installed or launchable
                    // drop out of "exclude_list".
                    allApps.addAll(scannedApps)

                    // filer apps
                    filteredApps.clear()
                    // The list starts unfiltered after a scan.
                    filteredApps.addAll(allApps)

                    // update Settings
                    settings?.putList(
                        "exclude_list",
                        allApps as ArrayList<Any>
                    )

                    adapter?.notifyDataSetChanged()
                    // The isFinishing check avoids dismissing the dialog while the activity is
                    // being finished.
                    if (loadingDialog!!.isShowing && !isFinishing) {
                        loadingDialog?.dismiss()
                    }

                    updateSelectAllCheckBox()
                }
        }
    }

    /**
     * Returns the isUserEdited flag of the first stored entry with the same package, or false when
     * none matches.
     */
    private fun isPackageExcluded(
        _packageName : String?,
        _excludedApp : ArrayList< InstalledApps >
    ) : Boolean {

        for (excludedApp in _excludedApp) {
            if (excludedApp.packageName == _packageName) {
                return excludedApp.isUserEdited
            }
        }

        return false
    }

    override fun onSharedPreferenceChanged(_sharedPreferences: SharedPreferences?, _key: String?) {

        logError("onSharedPreferenceChanged : key = $_key", null)

        when(_key){
            "exclude_list" -> {

                // The stored list replaces allApps, so saves from the click and select-all
                // handlers come back through here too.
                allApps.clear()
                allApps.addAll(
                    settings?.getList(
                        "exclude_list",
                        InstalledApps::class.java
                    ) as? ArrayList<InstalledApps> ?: arrayListOf()
                )

                filteredApps.clear()
                filteredApps.addAll(allApps.filter {
                    // Same filter as onQueryTextChange; before the menu exists searchView is null,
                    // the query is empty and all apps match.
                    it.appName.lowercase(locale!!).contains((searchView?.query ?: "").toString().lowercase(locale!!))
                            || it.packageName.lowercase(locale!!).contains((searchView?.query ?: "").toString().lowercase(locale!!))
                })
                adapter?.notifyDataSetChanged()

                updateSelectAllCheckBox()
            }
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in initUtils so the preferences stop calling back into a
        // destroyed activity.
        sessionPrefs?.unregisterOnSharedPreferenceChangeListener(this)
        // Dismissing here keeps a showing dialog from outliving its window.
        loadingDialog?.dismiss()
        super.onDestroy()
    }

    /****  Functions  ****/

    private fun initUtils() {

        logError("initUtils", null)

        // API 24 added the locales list; older releases only expose the single locale field.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            locale = Resources.getSystem().configuration.locales[0]
        } else {
            locale = Resources.getSystem().configuration.locale
        }

        settings = SessionManager.getInstance(this)

        // Get shared preferences
        sessionPrefs = getSharedPreferences("app_session", MODE_PRIVATE)

        // Listen on shared preferences
        sessionPrefs?.registerOnSharedPreferenceChangeListener(this)

        // Needed by every hideKeyboard call, which passes it with !!.
        googleAds = AdManager.getInstance(this, settings!!)
    }

    private fun setUpViews() {

        logError("setUpViews", null)

        val toolbar = findViewById<Toolbar?>(R.id.toolbar)
        setSupportActionBar(toolbar)

        recyclerView = findViewById(R.id.rv)

        // Built before loadInstalledApps, which shows it while the scan runs.
        loadingDialog = AppSettings.createLoadingDialog(
            this,
            this.getString(R.string.loading_wait))

        // Set up adapter
        setUpAdapter()

        loadInstalledApps()
    }

    private fun setUpAdapter() {

        AppSettings.setUpRecyclerView(
            this,
            recyclerView!!
        )

        // The adapter gets the package manager, alongside filteredApps and a click listener.
        val _packageManager = packageManager

        adapter = InstalledAppsAdapter(
            this,
            _packageManager,
            filteredApps,
            object : OnAppClickListener{
                // Toggles the tapped entry, copies the change to the matching allApps entry, saves
                // the full list and refreshes select-all.
                override fun onItemClick(_view: View, _position: Int){

                    logError("installedAppsAdapter : onItemClick : position = $_position", null)

                    AppSettings.hideKeyboard(
                        this@ExcludeAppsActivity,
                        settings,
                        googleAds!!
                    )

                    // Update adapter data
                    filteredApps[_position].state = !filteredApps[_position].state
                    // Marking the entry as edited is what isPackageExcluded reads back on the next
                    // scan.
                    filteredApps[_position].isUserEdited = true

                    // The allApps entry is matched on both package name and label and given the
                    // same state.
                    for (i in 0..< allApps.size){
                        if(allApps[i].packageName == filteredApps[_position].packageName
                            && allApps[i].appName == filteredApps[_position].appName) {
                            allApps[i].state = filteredApps[_position].state
                            allApps[i].isUserEdited = true
                        }
                    }
                    // Only the tapped row is redrawn, since no other entry in filteredApps
                    // changed.
                    adapter?.notifyItemChanged(_position)

                    // Update data
                    settings?.putList(
                        "exclude_list",
                        allApps as ArrayList<Any>
                    )
                    // One unchecked app unticks select-all; checking the last one ticks it.
                    updateSelectAllCheckBox()
                }
            },
        )
        recyclerView?.adapter = adapter
    }

    /**
     * True only when every entry's state is true; an empty list also returns true, which
     * updateSelectAllCheckBox guards against.
     */
    private fun isAllSelected() : Boolean {
        
        logError("isAllSelected", null)

        this.allApps.forEach {
            if (!it.state) return false
        }
        return true
    }

    private fun updateSelectAllCheckBox(){

        logError("updateSelectAllCheckBox", null)

        // Skipped until both the menu checkbox exists and the scan has filled allApps, which is
        // why onCreateOptionsMenu and the scan callback both call it.
        if (selectAllCheckBox != null && allApps.isNotEmpty())
            selectAllCheckBox?.isChecked = isAllSelected()
    }

    private fun logError(_msg: String?, t: Throwable?){

        // Every trace goes to Logcat at error level and into the Crashlytics log, with a null
        // throwable for plain messages.
        Log.e("ExcludeAppsActivity", _msg, t)
        FirebaseCrashlytics.getInstance().log("E/ExcludeAppsActivity: $_msg")
    }
}

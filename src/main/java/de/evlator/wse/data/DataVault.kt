/*
 * Loads the app configuration, per-row broadcast assets and calendar assets over HTTP, caches them
 * in memory and answers filtered queries on those caches. Each trigger method checks for a request
 * already in flight, registers a new task and starts it, holding the object monitor while it does
 * so. Task callbacks post to a main-looper Handler, so every handle* method runs on the main
 * thread. A handler takes sLock, drops results from a task that is no longer the registered one,
 * stores the data, releases the lock and only then notifies sDataVaultObservable. Query methods
 * read the caches without locking and return empty lists when nothing has been loaded yet.
 */
package de.evlator.wse.data

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.SparseArray
import de.evlator.httpx.HttpClient
import de.lorvanix.wsesportapp.R
import de.evlator.wse.app.Application
import de.evlator.wse.model.Session
import de.evlator.wse.model.listener.DataVaultObservable
import de.evlator.wse.model.listener.IRequestCallback
import de.evlator.wse.model.task.AppConfigTask
import de.evlator.wse.model.task.CalendarAssetsTask
import de.evlator.wse.model.task.RowAssetsTask
import de.evlator.wse.utils.Helper
import de.evlator.wse.utils.Log
import java.net.URL
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock

object DataVault {

    /**
     * Date patterns for parsing time strings: the first takes an ISO 8601 zone offset through the
     * X letter, the second expects a literal Z.
     */
    val POSSIBLE_TIME_FORMATS: Array<String> = arrayOf("yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.s'Z'")

    /**
     * Result of the last successful full calendar load; stays null until
     * handleCalendarAssetsFullSuccess runs, and every calendar-wide query falls back to an empty
     * result while it is null.
     */
    private var calendarAssetsFullData: CalendarData? = null

    /**
     * Every change and failure notification raised in this object goes through this observable.
     */
    val sDataVaultObservable = DataVaultObservable()
    /**
     * Refilled in place by handleAppConfigSuccess, so anyone holding this list sees the new
     * content after each config load.
     */
    val promotions = ArrayList<Promotion>()
    val rows = ArrayList<Row>()
    /**
     * Guards the writes done by the handle* methods; the trigger methods use the object monitor
     * instead.
     */
    private val sLock = ReentrantLock()

    private const val MIN_REQUEST_DELAY: Long = 5 * 60L * 1000L // 5 min
    /**
     * Set from the config task's expiry value on success; not read anywhere in this object.
     */
    private var sExpireTimeStamp: Long = -1L
    private var sLastConfigTriggered: Long = -1L

    /**
     * Non-null while a config request is in flight; both config handlers compare against it to
     * ignore results from any other task.
     */
    private var appConfigTask: AppConfigTask? = null
    /**
     * At most one running calendar task per date key; an entry is removed when its task succeeds
     * or fails.
     */
    private val calendarAssetsTasks = SparseArray<CalendarAssetsTask>()
    private var calendarAssetsFullTask: CalendarAssetsTask? = null

    /**
     * Per-date calendar results, keyed by the same int date that was passed to
     * triggerAssetLoadForCalendarDate.
     */
    private val calendarAssets = SparseArray<DayData>()

    /**
     * Holds a row's task from just before execute until its success or failure handler runs, which
     * blocks a second load of that row.
     */
    private val runningRowAssetsTasks = HashMap<Long, RowAssetsTask>(0)
    /**
     * Cached row results with the time they were loaded; an entry younger than 15 minutes is
     * served instead of reloading.
     */
    private val rowDataMap = HashMap<Long, RowData>(0)
    /**
     * Maps each loaded data URL to the id of the row it was loaded for.
     */
    private val themeDataMap = HashMap<URL, Long>(0)

    /**
     * Acts as a toggle: setting the current non-zero value again resets it to 0. For example, with
     * the field at 3, assigning 3 stores 0 and notifies 0, assigning 5 stores 5 and notifies 5,
     * and assigning 0 while it is 0 changes nothing and sends no notification.
     */
    var prioritySportTypeId: Int = 0
        set(value) {
            val oldValue = field

            val notify: Boolean
            if (value == oldValue && value != 0) {
                field = 0
                notify = true
            } else if (value == oldValue) {
                notify = false
            } else {
                field = value
                notify = true
            }
            if (notify) {
                sDataVaultObservable.onPrioritySportTypeChanged(field)
            }
        }

    /**
     * Created lazily on the main looper; all task callbacks post through it so that handlers and
     * notifications run on the main thread.
     */
    private var sHandlerMain: Handler? = null

    private fun ensureHandler() {
        if (sHandlerMain == null) {
            sHandlerMain = Handler(Looper.getMainLooper())
        }
    }

    /**
     * Starts one config request unless one is already registered; its result reaches
     * handleAppConfigSuccess or handleAppConfigFailure on the main thread.
     */
    fun triggerAppConfig() {
        ensureHandler()

        synchronized(this) {
            val currentTime: Long = System.currentTimeMillis()

            if (sLastConfigTriggered != -1L &&
                sLastConfigTriggered + MIN_REQUEST_DELAY < currentTime
            ) {
                return
            }

            // Without an application context the call returns without starting a request or
            // notifying anyone.
            val applicationContext = Application.instance?.applicationContext ?: return

            // skip if it's running already
            if (appConfigTask == null) {
                // The stored task is what makes later calls skip while it runs and what lets the
                // handlers recognise its result.
                appConfigTask = AppConfigTask(object : IRequestCallback<AppConfigTask> {
                    override fun onFinish(task: AppConfigTask) {
                        sHandlerMain?.post {
                            handleAppConfigSuccess(task)
                        }
                    }

                    override fun onFailure(
                        failedRequest: AppConfigTask,
                        errorCode: Int,
                        tryAgain: Int,
                        inException: Throwable?
                    ) {
                        sHandlerMain?.post {
                            // The fallback error text is read from the context captured when the
                            // request was started.
                            handleAppConfigFailure(
                                failedRequest,
                                applicationContext.getString(R.string.text_error_app_config_failure_02)
                            )
                        }
                    }
                }).also {
                    it.execute(
                        HttpClient.FLAG_FORK or HttpClient.FLAG_TAKE_TIME or HttpClient.FLAG_TEST_CONNECTION,
                        context = Session.context
                    )
                }
            }
        }
    }


    /**
     * Each id is handled on its own, so one invalid id reports a failure for that row and the
     * others still load.
     */
    fun triggerAssetLoadForRows(list: List<Long>) {
        for (id in list)
            triggerAssetLoadForRow(id)
    }

    /**
     * Each early exit reports through onAssetLoadFailed with its own message, except a fresh cache
     * hit, which reports a data change, and a missing application context, which returns without
     * any notification.
     */
    private fun triggerAssetLoadForRow(id: Long) {
        ensureHandler()

        if (id == Row.NO_ID) {
            onAssetLoadFailed(id, R.string.text_error_row_data_failure_06)
            return
        }

        val row = getRowById(id)
        // TextUtils.isEmpty is true for null as well as for an empty string, so the dataUrl!!
        // further down cannot see null.
        if (row == null || TextUtils.isEmpty(row.dataUrl)) {
            // skip it
            onAssetLoadFailed(id, R.string.text_error_row_data_failure_04)
            return
        }

        synchronized(this) {

            // prüfen, ob für die row, die vom backend impliziert wurden, ob die Daten schon geladen wurden
            val rowData = rowDataMap[id]
            // Cache window of 15 minutes: data loaded at 10:00 is reused for a call at 10:10,
            // while a call at 10:16 starts a new request.
            if (rowData != null &&
                rowData.timeInMs + 15L * 60L * 1000L > System.currentTimeMillis()
            ) {
                // data here are already there, no reload needed.
                // notify observer, that the data could be use soon
                if (sHandlerMain != null) {
                    // This notification is sent straight away on the calling thread, not posted,
                    // unlike the result of a real load.
                    sDataVaultObservable.onRowDataChanged(id)
                }
                return
            }

            // A second request for a row that is still loading is reported as a failure rather
            // than queued.
            if (runningRowAssetsTasks.containsKey(id)) {
                // task already running, skip this call and let the observers know
                onAssetLoadFailed(id, R.string.text_error_row_data_failure_05)
                return
            }

            val applicationContext = Application.instance?.applicationContext ?: return

            RowAssetsTask(object : IRequestCallback<RowAssetsTask> {
                override fun onFinish(task: RowAssetsTask) {
                    sHandlerMain?.post { handleRowDataSuccess(task) }
                }

                override fun onFailure(
                    failedRequest: RowAssetsTask,
                    errorCode: Int,
                    tryAgain: Int,
                    inException: Throwable?
                ) {
                    sHandlerMain?.post { handleRowDataFailure(failedRequest) }
                }
            }, id, row.dataUrl!!)
                .also {
                    // Registered before execute so that a repeated call for the same row, and
                    // handleRowDataSuccess or handleRowDataFailure, find this exact task.
                    runningRowAssetsTasks[id] = it
                    it.execute(HttpClient.FLAG_FORK or HttpClient.FLAG_TAKE_TIME or HttpClient.FLAG_TEST_CONNECTION, context = applicationContext)
                }
        }
    }


    /**
     * Loads calendar assets for the whole date range in one request; a call made while one is
     * running only posts onCalendarDataFullDone(false).
     */
    fun triggerAssetLoadForCalendarFull() {
        ensureHandler()

        synchronized(this) {
            if (calendarAssetsFullTask == null) {
                val applicationContext = Application.instance?.applicationContext ?: return

                // Current time in epoch seconds, passed together with CALENDAR_DAYS_IN_FUTURE as
                // the task's range arguments.
                val from = (System.currentTimeMillis() / 1000L).toInt()
                val till = CALENDAR_DAYS_IN_FUTURE

                calendarAssetsFullTask = CalendarAssetsTask(object :
                    IRequestCallback<CalendarAssetsTask> {
                    override fun onFinish(task: CalendarAssetsTask) {
                        sHandlerMain?.post { handleCalendarAssetsFullSuccess(task) }
                    }

                    override fun onFailure(
                        failedRequest: CalendarAssetsTask,
                        errorCode: Int,
                        tryAgain: Int,
                        inException: Throwable?
                    ) {
                        sHandlerMain?.post {
                            handleCalendarAssetsFullFailure(
                                failedRequest,
                                applicationContext.getString(R.string.text_error_calendar_data_failure_02)
                            )
                        }
                    }
                }, from, till).also {
                    it.execute(HttpClient.FLAG_FORK or HttpClient.FLAG_TAKE_TIME or HttpClient.FLAG_TEST_CONNECTION, context = Session.context)
                }
            } else {
                // skip if it's running already
                sHandlerMain?.post { sDataVaultObservable.onCalendarDataFullDone(false) }
            }
        }
    }

    /**
     * Zero and negative dates are ignored with no notification.
     */
    fun triggerAssetLoadForCalendarDate(date: Int) {
        if (date <= 0)
            return

        ensureHandler()

        synchronized(this) {
            // skip if it's running already
            if (calendarAssetsTasks.indexOfKey(date) < 0) {
                // SparseArray.indexOfKey gives a negative value for a missing key, so this branch
                // runs only when no task for the date is registered.
                val applicationContext = Application.instance?.applicationContext ?: return
                CalendarAssetsTask(object : IRequestCallback<CalendarAssetsTask> {
                    override fun onFinish(task: CalendarAssetsTask) {
                        sHandlerMain?.post { handleCalendarAssetsSuccess(task) }
                    }

                    override fun onFailure(
                        failedRequest: CalendarAssetsTask,
                        errorCode: Int,
                        tryAgain: Int,
                        inException: Throwable?
                    ) {
                        sHandlerMain?.post {
                            handleCalendarAssetsFailure(
                                failedRequest,
                                applicationContext.getString(R.string.text_error_calendar_data_failure_02)
                            )
                        }
                    }
                }, date).also {
                    // Stored before execute so the date handlers can match the result against this
                    // exact task.
                    calendarAssetsTasks.put(date, it)
                    it.execute(HttpClient.FLAG_FORK or HttpClient.FLAG_TAKE_TIME or HttpClient.FLAG_TEST_CONNECTION, context = Session.context)
                }
            }
        }
    }

    //
// handle
//
    internal fun handleAppConfigSuccess(task: AppConfigTask) {
        // Stale results are dropped: a task that no longer matches appConfigTask changes no state
        // and triggers no notification.
        sLock.lock()
        try {
            if (appConfigTask != task) {
                return
            }

            appConfigTask = null
            sExpireTimeStamp = task.outExpires

            // Only the scheme and authority of the data_url_base resource are kept in
            // mediaBaseUrl, so any path or query in it is dropped.
            sDataBaseUri = task.outDataUrl
            try {
                val applicationContext =
                    Application.instance?.applicationContext
                if (applicationContext != null) {
                    Uri.parse(
                        applicationContext.getString(R.string.data_url_base)
                    ).also {
                        mediaBaseUrl =
                            String.format(Locale.ENGLISH, "%s://%s", it.scheme, it.authority)
                    }
                }
            } catch (t: Throwable) {
                // A parse failure is only logged; mediaBaseUrl keeps its previous value and the
                // rest of the config is still applied.
                Log.e(TAG, t)
            }

            // Each list is cleared and refilled rather than replaced, so references held elsewhere
            // stay valid and show the new content.
            promotions.clear()
            promotions.addAll(task.outPromotions)

            rows.clear()
            rows.addAll(task.outRows)

            adsListing.clear()
            adsListing.addAll(task.outAdsListing)

            adsSlider.clear()
            adsSlider.addAll(task.outAdsSlider)


            Settings.updateSources(task.outSources)
            Settings.updateSportTypes(task.outSportTypes)

            urlContact = task.outUrlContact
            urlImprint = task.outUrlImprint
            urlPrivacy = task.outUrlPrivacy

        } finally {
            sLock.unlock()
        }

        // Observers are notified after the lock is released, so they can call back into this
        // object without holding sLock.
        sDataVaultObservable.onAppConfigSuccess()
    }


    /**
     * Data URL taken from the last successful config response.
     */
    internal var sDataBaseUri: String? = null
        private set

    /**
     * Scheme and authority built from the data_url_base resource, for example https plus the host
     * part.
     */
    internal var mediaBaseUrl: String? = null
        private set

    /**
     * These three URLs are replaced on every successful config load and stay null until the first
     * one.
     */
    public var urlContact: String? = null
        private set

    public var urlImprint: String? = null
        private set

    public var urlPrivacy: String? = null
        private set

    /**
     * Clearing appConfigTask lets the next triggerAppConfig start a fresh request.
     */
    internal fun handleAppConfigFailure(task: AppConfigTask, msg: String?) {
        sLock.lock()
        try {
            if (task != appConfigTask) {
                return
            }

            appConfigTask = null
        } finally {
            sLock.unlock()
        }

        // The cast to a non-null String requires the helper to return a value, which the resource
        // fallback is meant to supply.
        val error = Helper.selectNotEmpty(
                msg,
                Session.context?.getString(R.string.text_error_app_config_failure_02)
            ) as String

        Log.e(TAG, error)
        sDataVaultObservable.onAppConfigFailure(error)
    }


    ////////////////////////////////////////////////////////////////////////////////////// row assets
    internal fun handleRowDataSuccess(task: RowAssetsTask) {
        // Matched by row id and by task identity, so a result from an earlier, replaced task for
        // the same row is ignored.
        val rowId: Long = task.rowId

        sLock.lock()
        try {
            val foundTask = runningRowAssetsTasks[rowId] ?: return
            if (foundTask != task) {
                return
            }

            runningRowAssetsTasks.remove(rowId)
            // An existing RowData is reused and its timestamp refreshed, which restarts the
            // 15-minute cache window.
            var rowData = rowDataMap[rowId]
            if (rowData == null) {
                rowData = RowData(rowId, System.currentTimeMillis())
            } else {
                rowData.timeInMs = System.currentTimeMillis()
            }

            rowData.assets.clear()
            rowData.assets.addAll(task.aOutAssets)
            rowDataMap.put(rowData.id, rowData)
            // Records which row the loaded URL belongs to.
            themeDataMap[task.url] = rowData.id
        } finally {
            sLock.unlock()
        }

        sDataVaultObservable.onRowDataChanged(rowId)
    }

    /**
     * Removes the running entry so the row can be requested again, then reports the failure with
     * the failure_02 text unless msg is given.
     */
    private fun handleRowDataFailure(task: RowAssetsTask, msg: String? = null) {
        val rowId = task.rowId

        sLock.lock()
        try {
            val found = runningRowAssetsTasks[rowId]
            if (found == null) {
                return
            } else if (found != task) {
                return
            }

            runningRowAssetsTasks.remove(rowId)
        } finally {
            sLock.unlock()
        }
        onAssetLoadFailed(rowId, R.string.text_error_row_data_failure_02, msg)
    }

    /**
     * Replaces the whole-range calendar assets and stamps them with the current time; a
     * mismatching task is ignored.
     */
    internal fun handleCalendarAssetsFullSuccess(task: CalendarAssetsTask) {
        sLock.lock()
        try {
            if (calendarAssetsFullTask != task) {
                return
            }

            calendarAssetsFullTask = null
            var data = calendarAssetsFullData
            if (data == null) {
                data = CalendarData(System.currentTimeMillis())
            } else {
                data.time = System.currentTimeMillis()
            }
            data.assets.clear()
            data.assets.addAll(task.aOutAssets)
            calendarAssetsFullData = data
        } finally {
            sLock.unlock()
        }

        // Called with its default arguments, unlike the skip and failure paths, which pass false.
        sDataVaultObservable.onCalendarDataFullDone()
    }

    /**
     * Frees the slot for a new full calendar request and reports the failure with the error text.
     */
    internal fun handleCalendarAssetsFullFailure(
        task: CalendarAssetsTask,
        msg: String?
    ) {
        sLock.lock()
        try {
            if (calendarAssetsFullTask != task) {
                return
            }

            calendarAssetsFullTask = null
        } finally {
            sLock.unlock()
        }

        val error =
            Helper.selectNotEmpty(
                msg,
                Session.context?.getString(R.string.text_error_calendar_data_failure_02)
            ) as String
        Log.e(TAG, error)
        // The same callback as the success path, with false and the error text.
        sDataVaultObservable.onCalendarDataFullDone(false, error)
    }

    //
// calendar
//
    internal fun handleCalendarAssetsSuccess(task: CalendarAssetsTask) {
        // Per-date success: the result is stored under task.date and observers get that date.
        sLock.lock()

        try {
            val foundTask =
                calendarAssetsTasks.get(task.date)
                    ?: return
            if (foundTask != task) {
                return
            }

            calendarAssetsTasks.remove(task.date)
            // An existing DayData is reused, and its asset list is cleared before the new assets
            // are added.
            var dayData = calendarAssets.get(task.date)
            if (dayData == null) {
                dayData = DayData(task.date, System.currentTimeMillis())
            } else {
                dayData.time = System.currentTimeMillis()
            }

            dayData.assets.clear()
            dayData.assets.addAll(task.aOutAssets)
            calendarAssets.put(dayData.date, dayData)
        } finally {
            sLock.unlock()
        }

        sDataVaultObservable.onCalendarDataChanged(task.date)
    }

    /**
     * Frees the date slot so the date can be requested again.
     */
    internal fun handleCalendarAssetsFailure(
        task: CalendarAssetsTask,
        msg: String?
    ) {
        val date = task.date

        sLock.lock()
        try {
            val found = calendarAssetsTasks.get(date) ?: return
            if (found != task) {
                return
            }

            calendarAssetsTasks.remove(date)
        } finally {
            sLock.unlock()
        }

        val error = Helper.selectNotEmpty(
                msg,
                Session.context?.getString(R.string.text_error_calendar_data_failure_02)
            ) as String
        // This path only logs; no observer is told that the date failed.
        Log.e(TAG, error)
    }


    ////////////////////////////////////////////////////////////////////////////////////////// misc
    private fun onAssetLoadFailed(
        rowId: Long,
        messageResId: Int = 0,
        msg: String? = null
    ) {
        // After ensureHandler the handler exists, so the error is built, logged and sent to
        // observers as onRowDataFailed.
        ensureHandler()

        if (sHandlerMain != null) {
            // A messageResId of 0 supplies no resource fallback, so only msg is available to the
            // helper.
            val error = Helper.selectNotEmpty(
                msg,
                if (messageResId != 0) Session.context?.getString(messageResId) else null
            ) as String

            Log.e(TAG, error)
            sDataVaultObservable.onRowDataFailed(rowId, error)
        }
    }

    //
// filter
//
    internal fun getRowById(rowId: Long): Row? {
        // Linear scan of the config rows; the first row with the id wins.
        for (row in rows) {
            if (row.id == rowId) {
                return row
            }
        }
        return null
    }

    /**
     * Keeps the filtered row assets whose start falls on the same day as date; assets without a
     * start date are left out.
     */
    fun getFilteredAssetsForRowOnDay(rowId: Long, date: Date): List<BroadcastAsset> {
        val data = getFilteredAssetsForRow(rowId)
        val aList = ArrayList<BroadcastAsset>()
        for (asset in data) {
            val beg = asset.startDate
            if (beg != null && Helper.isSameDay(beg, date)) {
                aList.add(asset)
            }
        }
        return aList
    }

    fun getFilteredAssetsForRow(rowId: Long): List<BroadcastAsset> {
        val data = rowDataMap[rowId]

        // The inner return exits the function directly with the Settings-filtered list; an
        // uncached row gives a new empty list.
        return data?.let {
            return Settings.filterBroadcasts(it.assets)
        } ?: mutableListOf()
    }

    /**
     * Returns the cached list itself rather than a copy, so its content changes when a later load
     * refills it.
     */
    fun getUnfilteredAssetsForRow(id: Long): List<BroadcastAsset> {
        return rowDataMap[id]?.assets ?: mutableListOf<BroadcastAsset>()
    }

    /**
     * Looks up the per-date cache and applies the Settings broadcast filter; a date never loaded
     * gives an empty list.
     */
    fun getFilteredAssetsForDate(date: Int): List<BroadcastAsset> {
        calendarAssets.get(date).let {
            return it?.let {
                Settings.filterBroadcasts(it.assets)
            } ?: mutableListOf()
        }
    }

    /**
     * Like getUnfilteredAssetsForRow, returns the cached list instance for the date.
     */
    fun getUnfilteredAssetsForDate(date: Int): List<BroadcastAsset> {
        return calendarAssets.get(date)?.assets ?: mutableListOf<BroadcastAsset>()
    }

    /**
     * Full-range calendar assets passed through Settings.filterBroadcasts; empty until the first
     * full load succeeds.
     */
    fun getFilteredCalendarAssets(): List<BroadcastAsset> {
        return calendarAssetsFullData.let {
            it?.let { Settings.filterBroadcasts(it.assets) }
        } ?: mutableListOf()
    }

    fun getUnfilteredCalendarAssets(): List<BroadcastAsset> {
        return calendarAssetsFullData?.assets ?: mutableListOf<BroadcastAsset>()
    }

    /**
     * Drops finished broadcasts without applying any Settings filter.
     */
    fun getUnfilteredCalendarAssetsNotDone(): List<BroadcastAsset> {
        return calendarAssetsFullData?.let { notDone(it.assets) } ?: mutableListOf()
    }

    /**
     * The four NotDone variants differ only in which Settings filter runs before notDone removes
     * finished broadcasts.
     */
    fun getFilteredCalendarAssetsNotDoneBySportTypeId(sportTypeId: Int): List<BroadcastAsset> {
        val assets: List<BroadcastAsset>? =
            calendarAssetsFullData?.assets?.let {
                Settings.filterBroadcastBySportTypeOnly(it, sportTypeId)
            }

        if (assets != null)
            return notDone(assets)

        return mutableListOf()
    }

    fun getFilteredCalendarAssetsNotDoneBySourceId(sourceId: String): List<BroadcastAsset> {
        val assets: List<BroadcastAsset>? =
            calendarAssetsFullData?.assets?.let {
                Settings.filterBroadcastBySourceOnly(it, sourceId)
            }

        if (assets != null)
            return notDone(assets)

        return mutableListOf()
    }

    fun getFilteredCalendarAssetsNotDone(): List<BroadcastAsset> {
        val assets: List<BroadcastAsset>? =
            calendarAssetsFullData?.assets?.let {
                Settings.filterBroadcasts(it)
            }
        if (assets != null)
            return notDone(assets)

        return mutableListOf()
    }

    fun getFilteredCalendarAssetsNotDoneBySportTypeIdAndSources(sportTypeId: Int): List<BroadcastAsset> {
        val assets: List<BroadcastAsset>? =
            calendarAssetsFullData?.assets?.let {
                Settings.filterBroadcastsBySportTypeId(it, sportTypeId)
            }

        if (assets != null)
            return notDone(assets)

        return mutableListOf()
    }

    /**
     * Keeps only assets whose end is strictly later than now; an asset ending exactly now, or
     * without an end date, is dropped.
     */
    private fun notDone(assets: List<BroadcastAsset>): List<BroadcastAsset> {
        val cal = Helper.getCalendarInstance()
        cal.timeInMillis = System.currentTimeMillis()

        val aList = ArrayList<BroadcastAsset>()

        for (asset in assets) {
            val end = asset.endDate
            // For example, with now at 09:59, an asset ending at 10:00 is kept and one ending at
            // 09:59 is not.
            if (end != null && end.after(cal.time)) {
                aList.add(asset)
            }
        }

        return aList
    }

    //
// values
//
    fun getAvailableRowIds(): LongArray {
        // Collects row ids without duplicates, keeping the order they were first seen: rows with
        // ids 4, 7, 4 give [4, 7], and no rows give an empty array.
        val aList = ArrayList<Long>()
        for (row in rows) {
            if (!aList.contains(row.id)) {
                aList.add(row.id)
            }
        }
        if (aList.size > 0) {
            val aIds = LongArray(aList.size)
            var pos = 0
            for (id in aList) {
                aIds[pos] = id
                pos++
            }
            return aIds
        }
        return LongArray(0)
    }

    /**
     * Picks up to count filtered calendar assets that start after bc, on the same day of the year,
     * with a match from hasMatchingSportTypeWatchMiId, in the order of the filtered calendar list.
     */
    fun getMoreBroadcastsAfter(
        bc: BroadcastAsset,
        count: Int = DETAIL_MORE_BROADCASTS
    ): ArrayList<BroadcastAsset> {
        val aList: ArrayList<BroadcastAsset> = ArrayList()
        val aAssets = getFilteredCalendarAssets()

        val startDate: Date? = bc.startDate

        if (startDate != null) {
            val currentCal = Helper.getCalendarInstance()
            currentCal.time = startDate
            val assetCal = Helper.getCalendarInstance()
            var i = 0
            val len = aAssets.size
            while (i < len) {
                val date = aAssets[i].startDate
                date?.let {
                    // The comparison is strict, so bc itself and broadcasts starting at exactly
                    // the same moment are never added.
                    if (date.after(startDate)) {
                        assetCal.setTime(it)
                        // Only the DAY_OF_YEAR fields are compared; the year is not checked.
                        if (assetCal.get(Calendar.DAY_OF_YEAR) == currentCal.get(Calendar.DAY_OF_YEAR) && aAssets[i].hasMatchingSportTypeWatchMiId(
                                bc
                            )
                        ) {
                            aList.add(aAssets[i])
                        }
                    }
                }
                // The limit is checked after every asset, so a count of 0 stops after the first
                // asset with an empty list, and a negative count never stops early.
                if (aList.size == count)
                    break
                i++
            }
        }

        return aList
    }

    /**
     * Collects up to count filtered calendar broadcasts, other than bc, that have not ended and
     * match bc; the list is created only once the first match is found.
     */
    fun getMoreBroadcastsFor(
        bc: BroadcastAsset,
        count: Int = DETAIL_MORE_BROADCASTS
    ): List<BroadcastAsset> {
        if (count <= 0) {
            return emptyList()
        }
        val nowCal = Helper.getCalendarInstance()
        nowCal.timeInMillis = System.currentTimeMillis()
        val calendar = Helper.getCalendarInstance()
        var broadcasts: ArrayList<BroadcastAsset>? = null
        for (broadcast in getFilteredCalendarAssets()) {
            if (bc.id == broadcast.id) {
                // skip the 'parent' broadcast
                continue
            }
            // Broadcasts without an end date are skipped, as are those whose end is at or before
            // now.
            val date = broadcast.endDate ?: continue
            calendar.time = date
            if (calendar.compareTo(nowCal) <= 0) {
                continue
            }
            if (broadcast.hasMatchingSportTypeWatchMiId(bc)) {
                if (broadcasts == null) {
                    broadcasts = ArrayList()
                }
                broadcasts.add(broadcast)
                if (broadcasts.size == count) {
                    break
                }
            }
        }
        return broadcasts ?: emptyList()
    }

    /**
     * Earliest start date across the unfiltered full calendar data; null when nothing is loaded or
     * no asset has a start date.
     */
    fun getMinDateCalendarData(): Date? {
        var minDate: Date? = null
        val assets = calendarAssetsFullData?.assets
        if (assets != null) {
            for (asset in assets) {
                val beg = asset.startDate
                if (beg != null && (minDate == null || beg.before(minDate))) {
                    minDate = asset.startDate
                }
            }
        }
        return minDate
    }

    /**
     * Also based on start dates, not end dates, so this is the latest start in the loaded data.
     */
    fun getMaxDateCalendarData(): Date? {
        var maxDate: Date? = null
        val assets = calendarAssetsFullData?.assets
        if (assets != null) {
            for (asset in assets) {
                val beg = asset.startDate
                if (beg != null && (maxDate == null || beg.after(maxDate))) {
                    maxDate = asset.startDate
                }
            }
        }
        return maxDate
    }

    /**
     * Simply the current moment; it is not rounded to the start of the day.
     */
    fun getCalendarDateMin(): Date {
        val cal = Helper.getCalendarInstance()
        cal.timeInMillis = System.currentTimeMillis()
        return cal.time
    }

    /**
     * End of today plus CALENDAR_DAYS_IN_FUTURE days: called on a Monday at 14:00, it returns
     * Wednesday of the following week at 23:59:59.999.
     */
    fun getCalendarDateMax(): Date {
        val cal = Helper.getCalendarInstance()
        cal.timeInMillis = System.currentTimeMillis()
        cal[Calendar.HOUR_OF_DAY] = 23
        cal[Calendar.MINUTE] = 59
        cal[Calendar.SECOND] = 59
        cal[Calendar.MILLISECOND] = 999
        cal.add(Calendar.DAY_OF_YEAR, CALENDAR_DAYS_IN_FUTURE)

        return cal.time
    }

//
// checks
//

    internal fun hasDataForRowOnDay(rowId: Long, date: Date): Boolean {
        // True when the filtered row data holds at least one broadcast starting on that day.
        return getFilteredAssetsForRowOnDay(rowId, date).size > 0
    }

    /**
     * Uses the filtered, not-yet-finished full calendar data, so a day whose broadcasts have all
     * ended reports false.
     */
    internal fun hasCalendarDataDay(date: Date): Boolean {
        for (asset in getFilteredCalendarAssetsNotDone()) {
            val dateS = asset.startDate
            if (dateS != null && Helper.isSameDay(dateS, date)) {
                return true
            }
        }
        return false
    }


    //
// private
//
    private class CalendarData(public var time: Long) {
        /**
         * Full-range calendar cache; time is the load moment in milliseconds.
         */
        public val assets: ArrayList<BroadcastAsset> = ArrayList()
    }

    /**
     * Cache entry for one requested date, with its load time in milliseconds.
     */
    private class DayData(public val date: Int, public var time: Long) {
        public val assets: ArrayList<BroadcastAsset> = ArrayList()
    }

    /**
     * Cache entry for one row; timeInMs drives the 15-minute reuse check in
     * triggerAssetLoadForRow.
     */
    private class RowData(public val id: Long, public var timeInMs: Long) {
        public val assets: ArrayList<BroadcastAsset> = ArrayList()
    }


    /**
     * Number of days after today covered by getCalendarDateMax, and also passed to the full
     * calendar request.
     */
    private const val CALENDAR_DAYS_IN_FUTURE = 9
    private const val DETAIL_MORE_BROADCASTS = 5

    var sliderAdRepeatAfter: Int = 3
    private val adsListing: ArrayList<SimpleAd> = ArrayList()
    private val adsSlider: ArrayList<SimpleAd> = ArrayList()

    /**
     * Cycles through the slider ads by position: with 3 ads, pos 7 gives index 1; pos must not be
     * negative, because a negative remainder is not a valid index.
     */
    internal fun getAdSliderForAdPos(pos: Int): SimpleAd? =
        when {
            adsSlider.isEmpty() -> {
                null
            }
            adsSlider.size == 1 -> {
                adsSlider[0]
            }
            else -> {
                val idx = pos % adsSlider.size
                adsSlider[idx]
            }
        }

    /**
     * Same cycling as getAdSliderForAdPos, applied to the listing ads.
     */
    internal fun getAdListingForAdPos(pos: Int): SimpleAd? =
        when {
            adsListing.isEmpty() -> {
                null
            }
            adsListing.size == 1 -> {
                adsListing[0]
            }
            else -> {
                val idx = pos % adsListing.size
                adsListing[idx]
            }
        }


    private const val TAG = "DataVault"
}

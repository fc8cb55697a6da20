/*
 * Runs the startup loading sequence as three stages, and opens ActivityCore and finishes only
 * after all three are done. The stages are app config, then asset loads for every available row
 * id, then the full calendar load. Progress lives in the companion's FLAGS bitmask: update() sets
 * each stage's triggered bit before starting its load, and the DataVault observer callbacks set
 * the matching done bit. Each callback sets its bit under the shared lock and calls update()
 * again, which starts at most one load per call. onResume() clears all progress and starts over,
 * while onStart() and onStop() register and unregister the observer.
 */
package de.evlator.wse.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import de.lorvanix.wsesportapp.R
import de.evlator.wse.data.DataVault
import de.evlator.wse.model.listener.IDataVaultObserver
import de.evlator.wse.model.listener.IDialogActionListener
import de.evlator.wse.utils.Log
import java.util.Collections
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@Suppress("DEPRECATION")
class ActivitySplash : AbstractActivity(), IDataVaultObserver {

    companion object {
        private const val TAG = "ActivitySplash"

        /**
         * Lives in the companion, so it is shared by every instance of this activity and outlives
         * a recreated instance; only clearUpdateProcess() resets it to 0.
         */
        private var FLAGS = 0
        private const val FLAG_APP_DATA_TRIGGERED = 1 shl 0
        private const val FLAG_APP_DATA_DONE = 1 shl 1
        private const val FLAG_THEME_DATA_TRIGGERED = 1 shl 2
        private const val FLAG_THEME_DATA_DONE = 1 shl 3
        private const val FLAG_CALENDAR_DATA_TRIGGERED = 1 shl 4
        private const val FLAG_CALENDAR_DATA_DONE = 1 shl 5

        /**
         * All six bits ORed together, 0b111111 = 63; update() opens the core screen only when
         * FLAGS equals exactly this value.
         */
        private const val FLAGS_DONE = FLAG_APP_DATA_TRIGGERED or FLAG_APP_DATA_DONE or
                FLAG_THEME_DATA_TRIGGERED or FLAG_THEME_DATA_DONE or
                FLAG_CALENDAR_DATA_TRIGGERED or FLAG_CALENDAR_DATA_DONE

        /**
         * Row ids whose asset load is still outstanding; the theme stage counts as done once this
         * list is empty. The initial 0L entry is removed by the first clear.
         */
        private val rowIds = mutableListOf(0L)
        private val lock = ReentrantLock()
    }

    private var aHandler: Handler? = null
    /**
     * Only the neutral button of the error dialog acts: it clears all progress and restarts the
     * sequence before dismissing.
     */
    private val dialogCallback = object : IDialogActionListener {
        override fun onDismiss(dialog: DialogFragment) {}
        override fun onPositiveButtonClicked(dialog: DialogFragment) {}
        override fun onNegativeButtonClicked(dialog: DialogFragment) {}
        override fun onNeutralButtonClicked(dialog: DialogFragment) {
            restartAppStart()
            dialog.dismiss()
        }
    }

    /***********************************************************************************************
     * call backs
     ***********************************************************************************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    override fun onStart() {
        super.onStart()
        // Recreated here because onStop() sets it to null.
        if (aHandler == null) aHandler = Handler(mainLooper)
        DataVault.sDataVaultObservable.registerObserver(this)
    }

    override fun onResume() {
        super.onResume()
        if (isFinishing) return
        // Every resume discards earlier progress and rowIds and restarts at the app-config stage,
        // so returning to this screen reloads everything.
        clearUpdateProcess()
        update()
    }

    override fun onStop() {
        // While stopped, load results are not observed; the next onResume() restarts the sequence
        // from the beginning.
        DataVault.sDataVaultObservable.unregisterObserver(this)
        aHandler?.removeCallbacksAndMessages(null)
        aHandler = null
        super.onStop()
    }
    /***********************************************************************************************
     * Methods
     ***********************************************************************************************/
    private fun restartAppStart() = clearUpdateProcess().also { update() }
    private fun clearUpdateProcess() {
        FLAGS = 0
        rowIds.clear()
    }
    private fun update() {
        if (isFinishing) return
        // When called off the main thread, posts itself to the UI thread and returns, so the
        // locked body runs only on the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().thread) return runOnUiThread { update() }
        lock.withLock {
            // First stage: the first call sets the triggered bit and starts the app-config load;
            // later calls stop at the done check below until onAppConfigSuccess() sets that bit.
            if (FLAGS and FLAG_APP_DATA_TRIGGERED == 0) {
                FLAGS = FLAGS or FLAG_APP_DATA_TRIGGERED
                Log.e(TAG, "start appConfig")
                return DataVault.triggerAppConfig()
            }
            if (FLAGS and FLAG_APP_DATA_DONE == 0) return
            if (FLAGS and FLAG_THEME_DATA_TRIGGERED == 0) {
                FLAGS = FLAGS or FLAG_THEME_DATA_TRIGGERED

                // rowIds is refilled with the currently available ids, and each id is removed as
                // its load reports. With no ids there is nothing to load, so the done bit is set
                // below and the same call falls through to the calendar stage.
                rowIds.clear()
                rowIds.addAll(DataVault.getAvailableRowIds().toList())
                if (rowIds.isNotEmpty()) {
                    Log.e(TAG, "theme data trigger rows ${rowIds.size}")
                    // Hands DataVault its own copy, so callbacks removing ids from rowIds do not
                    // alter that list; Collections.copy needs a destination at least as long as
                    // the source, hence the zero-filled list of equal size.
                    return DataVault.triggerAssetLoadForRows(MutableList(rowIds.size) { 0L }.also { Collections.copy(it, rowIds) })
                }
                Log.e(TAG, "theme data done, no rows")
                FLAGS = FLAGS or FLAG_THEME_DATA_DONE
            }
            if (FLAGS and FLAG_THEME_DATA_DONE == 0) return
            if (FLAGS and FLAG_CALENDAR_DATA_TRIGGERED == 0) {
                FLAGS = FLAGS or FLAG_CALENDAR_DATA_TRIGGERED

                return DataVault.triggerAssetLoadForCalendarFull()
            }
            // All triggered bits are set by now; the core screen opens once the calendar done bit
            // completes the mask.
            if (FLAGS == FLAGS_DONE) return startUp()
        }
    }
    private fun startUp() {
        startActivity(Intent(this, ActivityCore::class.java))
        finish()
    }

    /***********************************************************************************************
     * observable stuff
     ***********************************************************************************************/
    override fun onAppConfigSuccess() {
        lock.withLock { FLAGS = FLAGS or FLAG_APP_DATA_DONE }
        update()
    }

    /**
     * Shows the toast on every failure, but adds the retry dialog only if none is showing. The
     * app-config triggered bit stays set, so nothing advances until the neutral button or a new
     * resume resets the state.
     */
    override fun onAppConfigFailure(error: String?) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
        supportFragmentManager.let { fm ->
            if (!DialogFragmentLoadingError.hasInstance(fm)) {
                DialogFragmentLoadingError.show(
                        fm,
                        getString(R.string.text_dialog_app_data_error_title),
                        getString(R.string.text_dialog_app_data_error_text),
                        getString(R.string.text_dialog_app_data_error_btn),
                        dialogCallback
                )
            }
        }
    }

    override fun onRowDataChanged(id: Long) {
        lock.withLock {
            // Ids not in rowIds are ignored, so a second callback for the same id changes nothing.
            if (!rowIds.contains(id)) return
            rowIds.remove(id)
            if (rowIds.isEmpty()) FLAGS = FLAGS or FLAG_THEME_DATA_DONE
        }
        // update() runs outside the lock and only once the last outstanding row has reported.
        if (rowIds.isEmpty()) update()
    }

    /**
     * A failed row is removed like a loaded one, so a failing row does not block startup.
     */
    override fun onRowDataFailed(id: Long, error: String?) {
        lock.withLock {
            if (!rowIds.contains(id)) return
            rowIds.remove(id)
            if (rowIds.isEmpty()) FLAGS = FLAGS or FLAG_THEME_DATA_DONE
        }
        if (rowIds.isEmpty()) update()
    }

    override fun onCalendarDataFullDone(success: Boolean, msg: String?) {
        // Sets the done bit whatever success is, so a failed calendar load still lets startup
        // continue.
        lock.withLock { FLAGS = FLAGS or FLAG_CALENDAR_DATA_DONE }
        update()
    }

}

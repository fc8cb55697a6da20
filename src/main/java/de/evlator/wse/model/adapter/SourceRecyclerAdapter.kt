/*
 * Lists one settings row per entry of the stored source map, followed by a single feedback row at
 * the end. The adapter keeps its own copy of that map: it fills it on the first attach and again
 * whenever the data vault reports changed sources. Clicking a row toggles only this copy, and
 * saveSettings must be called to store the result. Setting rows read their checked state back from
 * the adapter and load the source image with Picasso. When the adapter refuses a toggle, the row
 * shows a dialog instead.
 */
package de.evlator.wse.model.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import de.lorvanix.wsesportapp.R
import de.evlator.wse.app.ActivityCore
import de.evlator.wse.app.DialogFragmentSimpleText
import de.evlator.wse.data.DataVault
import de.evlator.wse.data.Settings
import de.evlator.wse.data.Source
import de.evlator.wse.model.listener.IDataVaultObserver
import de.evlator.wse.utils.Helper
import java.util.ArrayList

/**
 * Datenquellen-Adapter
 */
class SourceRecyclerAdapter : RecyclerView.Adapter<SourceRecyclerAdapter.ViewHolderBase>(), IDataVaultObserver {
    /**
     * mutableMapOf keeps insertion order, and onBindViewHolder maps row positions to keys in that
     * order.
     */
    private val sourceMap = mutableMapOf<String, Boolean>()
    /**
     * Counts attached RecyclerViews so the observer is registered once on the first attach and
     * removed only after the last detach.
     */
    private val recyclerViews = ArrayList<RecyclerView>()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // ArrayList.add always returns true, so the size check alone limits registration and the
        // first sync to the move from zero to one attached view.
        if (recyclerViews.add(recyclerView) && recyclerViews.size == 1) {
            DataVault.sDataVaultObservable.registerObserver(this)
            onSourcesChanged()
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // remove is false for a view that was never tracked, so the observer is not dropped for an
        // unknown view.
        if (recyclerViews.remove(recyclerView) && recyclerViews.isEmpty()) {
            DataVault.sDataVaultObservable.unregisterObserver(this)
        }
    }

    /**
     * Übernimmt die gespeicherten Quelleneinstellungen, falls sie sich geändert haben
     */
    override fun onSourcesChanged() {
        val map = Settings.settingsSources
        // Map equality compares contents, so an unchanged map causes no rebind. A changed map
        // replaces the copy and discards any toggles not yet saved.
        if (map != sourceMap) {
            sourceMap.clear()
            sourceMap.putAll(map)
            notifyDataSetChanged()
        }
    }

    /**
     * The extra slot is the feedback row, so the count is 1 even with no sources.
     */
    override fun getItemCount(): Int =
        sourceMap.size + 1

    /**
     * With three sources, positions 0 to 2 are setting rows and position 3 is the feedback row.
     */
    override fun getItemViewType(position: Int): Int = when {
        position < sourceMap.size -> VIEW_TYPE_SETTING
        position == sourceMap.size -> VIEW_TYPE_FEEDBACK
        else -> 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBase {
        val inflater = LayoutInflater.from(parent.context)
        when (viewType) {
            VIEW_TYPE_SETTING -> return ViewHolderSetting(inflater.inflate(R.layout.layout_settings_item, parent, false), this)
            VIEW_TYPE_FEEDBACK -> return ViewHolderFeedback(inflater.inflate(R.layout.layout_settings_feedback, parent, false))
        }

        // Only reached for a type other than the two constants, such as 0.
        throw IllegalStateException("Missing ViewType Impl. for type $viewType")
    }

    override fun onBindViewHolder(holder: ViewHolderBase, position: Int) {
        when {
            holder is ViewHolderSetting -> {
                // The key list is rebuilt on every bind, and getOrNull yields null for a position
                // past the last key.
                holder.update(Settings.getSourceById(sourceMap.keys.toList().getOrNull(position)))
            }
        }
    }

    /**
     * Ids missing from the map count as disabled.
     */
    fun isSourceEnabled(id: String): Boolean = sourceMap[id] ?: false

    fun setSourceEnabled(id: String, enabled: Boolean): Boolean {
        return if (sourceMap.containsKey(id)) {
            // Enabling is always accepted. Disabling is refused only when the id is currently true
            // and Settings.isOnlyOneElementTrue holds for the map.
            if (enabled || !Settings.isOnlyOneElementTrue(sourceMap) || !sourceMap[id]!!) {
                sourceMap[id] = enabled
                true
            } else false
        } else true
    }

    /**
     * Writes the in-memory toggles, which exist only here until this runs.
     */
    internal fun saveSettings() {
        Settings.saveSettingsSources(sourceMap)
    }

    abstract class ViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView)

    class ViewHolderSetting(itemView: View, private val adapter: SourceRecyclerAdapter) : ViewHolderBase(itemView) {
        /**
         * as? gives null when the layout lacks the view or it has another type, and every use
         * below checks for null.
         */
        private val imageView = itemView.findViewById<View>(R.id.image) as? ImageView
        private val titleView = itemView.findViewById<View>(R.id.title) as? TextView
        private val checkBox = itemView.findViewById<View>(R.id.checkbox) as? CompoundButton
        private var source: Source? = null

        fun update(inSource: Source?) {
            source = inSource

            if (source == null) {
                reset()
            } else {
                titleView?.text = source!!.name
                checkBox?.isChecked = adapter.isSourceEnabled(source!!.sourceId)

                imageView?.let { imageView ->
                    val selectedUrl = Helper.selectNotEmpty(source!!.imageUrl)

                    // The tag holds the last requested URL, so rebinding a row with the same image
                    // neither restarts the load nor blanks the view.
                    if (!TextUtils.equals(imageView.tag as? String, selectedUrl)) {
                        val picasso = Picasso.get()

                        picasso?.cancelRequest(imageView)

                        // Clears the old picture first so a recycled row never shows another
                        // source's image while the new one loads. The tag is set even to null.
                        imageView.setImageDrawable(null)
                        imageView.tag = selectedUrl

                        if (selectedUrl != null) {
                            picasso?.load(selectedUrl)?.into(imageView)
                        }
                    }
                }
            }
        }

        /**
         * Re-reads the checked state from the adapter after an accepted toggle.
         */
        private fun updateSelf() {
            update(source)
        }

        private fun reset() {
            source = null
            titleView?.text = null
            checkBox?.isChecked = false
            imageView?.let { imageView ->
                val picasso = Picasso.get()
                picasso?.cancelRequest(imageView)
                imageView.setImageDrawable(null)
            }
        }

        init {
            // Opens the calendar limited to this row's source, only when the context is an
            // ActivityCore.
            itemView.findViewById<View>(R.id.btn_show_all)?.setOnClickListener {
                source?.let {
                    (itemView.context as? ActivityCore)?.onShowCalendar(forcedSource = it.sourceId)
                }
            }
            itemView.setOnClickListener {
                checkBox?.let { checkBox ->
                    source?.let {
                        // The requested state is the opposite of the box. The box itself changes
                        // only through updateSelf once the adapter accepts.
                        if (!adapter.setSourceEnabled(it.sourceId, !checkBox.isChecked)) {
                            // Die letzte aktive Quelle darf nicht deaktiviert werden, daher Hinweis anzeigen
                            (itemView.context as? FragmentActivity)?.let { activity ->
                                if (!activity.supportFragmentManager.isStateSaved) {
                                    // Closes an open instance first so repeated clicks leave one
                                    // dialog.
                                    if (DialogFragmentSimpleText.hasInstance(activity.supportFragmentManager)) {
                                        DialogFragmentSimpleText.closeInstance(activity.supportFragmentManager)
                                    }
                                    DialogFragmentSimpleText.show(
                                        activity.supportFragmentManager,
                                        activity.getString(R.string.text_dialog_no_setting_changes_allowed_header),
                                        activity.getString(R.string.text_dialog_no_setting_changes_allowed_message))
                                }
                            }
                        } else {
                            updateSelf()
                        }
                    }
                }
            }
        }
    }

    class ViewHolderFeedback(itemView: View) : ViewHolderBase(itemView) {
        init {
            // Only the text view reacts to clicks, not the whole row.
            itemView.findViewById<View>(R.id.text)?.setOnClickListener { v: View ->
                ActivityCore.showFeedback(v.context)
            }
        }
    }

    companion object {
        /**
         * Both are nonzero, so the fallback type 0 from getItemViewType matches neither.
         */
        private const val VIEW_TYPE_SETTING = 1
        private const val VIEW_TYPE_FEEDBACK = 2
    }
}

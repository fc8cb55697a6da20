/*
 * Adapter that lists each sport type as a row with an on/off toggle, followed by one feedback row.
 * When it is first attached to a RecyclerView, it copies the enabled-flag map from Settings and
 * starts observing DataVault, which refreshes that copy on change. Clicks on setting rows change
 * only this in-memory copy, and saveSettings writes it back. Turning off the last enabled sport
 * type is refused and shows a dialog instead. The feedback row opens the feedback screen.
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
import de.evlator.wse.data.SportType
import de.evlator.wse.model.listener.IDataVaultObserver
import de.evlator.wse.utils.Helper

class SportTypeRecyclerAdapter : RecyclerView.Adapter<SportTypeRecyclerAdapter.ViewHolderBase>(), IDataVaultObserver {

    /**
     * Keys are sport ids and values are enabled flags. The map's key iteration order is the row
     * order. Edits here stay local until saveSettings is called.
     */
    private var sportTypeMap = mutableMapOf<Int, Boolean>()

    /**
     * The observer is registered only when this list goes from empty to one entry, and
     * unregistered only when it becomes empty again, so several attached views share one
     * registration.
     */
    private var recyclerViews = mutableListOf<RecyclerView>()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (recyclerViews.add(recyclerView) && recyclerViews.size == 1) {
            DataVault.sDataVaultObservable.registerObserver(this)
            // Loads the current settings right away, since no change event may follow the
            // registration.
            onSportTypesChanged()
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        if (recyclerViews.remove(recyclerView) && recyclerViews.isEmpty()) {
            DataVault.sDataVaultObservable.unregisterObserver(this)
        }
    }

    override fun onSportTypesChanged() {
        val newSportTypesMap = Settings.settingsSportTypes
        // Map equality compares entries, so an unchanged settings map causes no rebind. When the
        // maps differ, any unsaved local edits are replaced.
        if (newSportTypesMap != sportTypeMap) {
            sportTypeMap.clear()
            sportTypeMap.putAll(newSportTypesMap)
            notifyDataSetChanged()
        }
    }

    // one row per sport type plus the trailing feedback row
    override fun getItemCount(): Int {
        return sportTypeMap.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with 3 sport types, positions 0 to 2 are setting rows and position 3 is the
        // feedback row.
        if (position < sportTypeMap.size) {
            return VIEW_TYPE_SETTING
        } else if (position == sportTypeMap.size) {
            return VIEW_TYPE_FEEDBACK
        }
        // No valid position reaches this line. onCreateViewHolder would throw for type 0.
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBase {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_SETTING -> {
                val view = inflater.inflate(R.layout.layout_settings_item, parent, false)
                ViewHolderSetting(view, this)
            }
            VIEW_TYPE_FEEDBACK -> {
                val view = inflater.inflate(R.layout.layout_settings_feedback, parent, false)
                ViewHolderFeedback(view)
            }
            else -> throw IllegalStateException("Missing ViewType Impl. for type $viewType")
        }
    }

    override fun onBindViewHolder(holder: ViewHolderBase, position: Int) {
        when (holder) {
            is ViewHolderSetting -> {
                // The position indexes into the keys in iteration order, and this list is rebuilt
                // on every bind. A position past the end falls back to id 0.
                val keys = sportTypeMap.keys.toList()
                val sportId = keys.getOrElse(position) { 0 }
                val sportType = Settings.getSportTypeBySportId(sportId)
                holder.update(sportType)
            }
        }
    }

    private fun isSportTypeEnabled(sportId: Int): Boolean {
        return sportTypeMap[sportId] ?: false
    }

    // refuses to disable the last enabled sport type
    private fun setSportTypeEnabled(sportId: Int, enabled: Boolean): Boolean {
        if (sportTypeMap.containsKey(sportId)) {
            // The change is allowed when enabling, when more than one flag is true, or when the
            // target is already off. Example: with {1: true, 2: false}, disabling 1 returns false,
            // while disabling 2 is accepted.
            if (enabled || !Settings.isOnlyOneElementTrue(sportTypeMap) || sportTypeMap[sportId] == false) {
                sportTypeMap[sportId] = enabled
                return true
            }
            return false
        }
        // An id missing from the map changes nothing but still reports success, so the caller just
        // redraws the row.
        return true
    }

    internal fun saveSettings() {
        Settings.saveSettingsSportTypes(sportTypeMap)
    }

    abstract class ViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView)

    class ViewHolderSetting(itemView: View, private val adapter: SportTypeRecyclerAdapter) : ViewHolderBase(itemView) {

        /**
         * Each view is optional. A missing id or a different view type gives null, and later steps
         * skip it.
         */
        private val imageView = itemView.findViewById<View>(R.id.image) as? ImageView
        private val titleView = itemView.findViewById<View>(R.id.title) as? TextView
        private val checkBox = itemView.findViewById<View>(R.id.checkbox) as? CompoundButton
        private var sportType: SportType? = null

        init {
            val buttonShowAllMatches = itemView.findViewById<View>(R.id.btn_show_all)
            buttonShowAllMatches?.setOnClickListener {
                sportType?.let {
                    (itemView.context as? ActivityCore)?.onShowCalendar(forcedSportTypeId = it.sportId)
                }
            }
            itemView.setOnClickListener {
                checkBox?.let {
                    sportType?.let {
                        // Asks for the opposite of the checkbox's shown state. On refusal a dialog
                        // is shown; on success the row rebinds so the checkbox matches the map.
                        if (!adapter.setSportTypeEnabled(it.sportId, !checkBox.isChecked)) {
                            (itemView.context as? FragmentActivity)?.let { activity ->
                                val fm = activity.supportFragmentManager
                                // No dialog is shown once the fragment manager has saved its
                                // state.
                                if (!fm.isStateSaved) {
                                    // Closes any open instance first, so at most one such dialog
                                    // is on screen.
                                    if (DialogFragmentSimpleText.hasInstance(fm)) {
                                        DialogFragmentSimpleText.closeInstance(fm)
                                    }
                                    val header = activity.getString(R.string.text_dialog_no_setting_changes_allowed_header)
                                    val message = activity.getString(R.string.text_dialog_no_setting_changes_allowed_message)
                                    DialogFragmentSimpleText.show(fm, header, message)
                                }
                            }
                        } else {
                            updateSelf()
                        }
                    }
                }
            }
        }

        fun update(inSportType: SportType?) {
            sportType = inSportType
            if (inSportType == null) {
                reset()
            } else {
                titleView?.text = inSportType.name
                // Reads the flag from the adapter's map, not from Settings, so unsaved toggles
                // stay visible after scrolling.
                checkBox?.isChecked = adapter.isSportTypeEnabled(sportType!!.sportId)
                imageView?.let {
                    val cur = Helper.selectNotEmpty(inSportType.imageUrl)
                    // The tag keeps the last requested URL, so rebinding with the same image
                    // neither reloads it nor blanks it. Only on a change is the pending load
                    // cancelled and the old image cleared.
                    val pre = it.tag as? String
                    if (!TextUtils.equals(pre, cur)) {
                        Picasso.get()?.cancelRequest(it)
                        it.setImageDrawable(null)
                        it.tag = cur
                        // When cur is null, the image stays empty.
                        if (cur != null) {
                            Picasso.get()?.load(cur)?.into(it)
                        }
                    }
                }
            }
        }

        private fun updateSelf() {
            update(sportType)
        }

        private fun reset() {
            // Clears the row for a sport id with no SportType, so no text, check or image from a
            // recycled row remains.
            sportType = null
            titleView?.text = null
            checkBox?.isChecked = false
            imageView?.let {
                Picasso.get()?.cancelRequest(it)
                it.setImageDrawable(null)
            }
        }
    }

    class ViewHolderFeedback(itemView: View): ViewHolderBase(itemView) {
        init {
            itemView.findViewById<View>(R.id.text)?.setOnClickListener {
                ActivityCore.showFeedback(it.context)
            }
        }
    }

    companion object {
        /**
         * Both values differ from 0, the type getItemViewType returns for positions past the
         * feedback row, which onCreateViewHolder rejects.
         */
        private const val VIEW_TYPE_SETTING = 1
        private const val VIEW_TYPE_FEEDBACK = 2
    }

}

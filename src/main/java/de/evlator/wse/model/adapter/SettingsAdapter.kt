/*
 * Supplies ViewPager2 with two settings pages: position 0 creates the sport type fragment and any
 * other position the source fragment, while getItemCount fixes the count at two.
 */
package de.evlator.wse.model.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import de.evlator.wse.app.FragmentSettingsSource
import de.evlator.wse.app.FragmentSettingsSportType

class SettingsAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun createFragment(position: Int): Fragment =
        if (position == 0) FragmentSettingsSportType.newInstance()
        else               FragmentSettingsSource  .newInstance()

    override fun getItemCount() = 2
}

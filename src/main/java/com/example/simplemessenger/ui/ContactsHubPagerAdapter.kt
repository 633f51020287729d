/*
 * Supplies three pages to a ViewPager2: contacts at position 0, groups at 1, and blocked contacts
 * for the given userId at 2. Any other position falls back to the contacts page.
 */
package com.example.simplemessenger.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class ContactsHubPagerAdapter(
    activity: AppCompatActivity,
    private val userId: Int
) : FragmentStateAdapter(activity) {
    override fun getItemCount(): Int = 3

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> ContactsHomeFragment()
            1 -> GroupsHomeFragment()
            2 -> BlockedContactsPageFragment.newInstance(userId)
            else -> ContactsHomeFragment()
        }
    }
}

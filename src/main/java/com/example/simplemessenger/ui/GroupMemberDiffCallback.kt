/*
 * Compares two member lists for DiffUtil: rows count as the same item when userId matches, and as
 * unchanged only when the members are equal.
 */
package com.example.simplemessenger.ui

import androidx.recyclerview.widget.DiffUtil

import com.example.simplemessenger.domain.GroupMember

internal class GroupMemberDiffCallback(
    private val oldList: List<GroupMember>,
    private val newList: List<GroupMember>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size
    override fun getNewListSize(): Int = newList.size
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].userId == newList[newItemPosition].userId
    }

    /**
     * Same userId but unequal members makes DiffUtil report an in-place change, not a removal plus
     * insertion.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]
    }
}

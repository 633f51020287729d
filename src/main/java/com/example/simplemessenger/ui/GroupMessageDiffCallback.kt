/*
 * DiffUtil callback for the group message list. Rows are matched by message id, and a matched row
 * is rebound only when the two messages are not equal.
 */
package com.example.simplemessenger.ui

import androidx.recyclerview.widget.DiffUtil

import com.example.simplemessenger.domain.GroupMessage

class GroupMessageDiffCallback(
    private val oldList: ArrayList<GroupMessage>,
    private val newList: List<GroupMessage>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size
    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].id == newList[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        // Compares with GroupMessage equality, so a change in any field that equals checks
        // triggers a rebind.
        return oldItem == newItem
    }
}

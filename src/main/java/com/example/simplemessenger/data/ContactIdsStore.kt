/*
 * Keeps each owner's saved contact user ids as a string set in the "jambo" SharedPreferences,
 * under one key per owner. Each change loads the whole set, edits it and writes it back. These
 * read-modify-write steps take no lock, so two concurrent changes can overwrite each other. load
 * skips stored entries that do not parse as integers.
 */
package com.example.simplemessenger.data

import android.content.Context
import androidx.core.content.edit

object ContactIdsStore {
    private fun key(ownerId: Int) = "saved_contact_ids_$ownerId"

    fun load(context: Context, ownerId: Int): LinkedHashSet<Int> {
        val prefs = context.getSharedPreferences("jambo", Context.MODE_PRIVATE)
        val saved = prefs.getStringSet(key(ownerId), null) ?: return linkedSetOf()
        // Returns a new set each time, so callers may change it without touching the stored one.
        return saved.mapNotNull { it.toIntOrNull() }.toCollection(linkedSetOf())
    }

    fun save(context: Context, ownerId: Int, ids: Collection<Int>) {
        val prefs = context.getSharedPreferences("jambo", Context.MODE_PRIVATE)
        prefs.edit {
            // edit without commit applies asynchronously, yet a load right after still sees the
            // new set in memory.
            putStringSet(key(ownerId), ids.map { it.toString() }.toSet())
        }
    }

    fun add(context: Context, ownerId: Int, contactUserId: Int) {
        // An owner is never saved as their own contact.
        if (contactUserId == ownerId) return
        val next = load(context, ownerId).apply { add(contactUserId) }
        save(context, ownerId, next)
    }

    fun remove(context: Context, ownerId: Int, contactUserId: Int) {
        val next = load(context, ownerId).apply { remove(contactUserId) }
        save(context, ownerId, next)
    }

    fun contains(context: Context, ownerId: Int, contactUserId: Int): Boolean =
        load(context, ownerId).contains(contactUserId)
}

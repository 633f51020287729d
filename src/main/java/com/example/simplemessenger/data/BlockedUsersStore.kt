/*
 * Keeps a set of blocked peer ids for each owner in private shared preferences, stored as strings
 * under a key built from the owner id. Each change reads the whole set through load, edits that
 * fresh copy and writes it back through save.
 */
package com.example.simplemessenger.data

import android.content.Context
import android.content.SharedPreferences

/** Сохраненный локально список пользователей, которых текущий пользователь заблокировал. */
object BlockedUsersStore {
    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("jambo", Context.MODE_PRIVATE)
    }

    private fun key(ownerId: Int): String = "blocked_peer_ids_$ownerId"

    fun load(context: Context, ownerId: Int): MutableSet<Int> {
        if (ownerId <= 0) return mutableSetOf()
        val saved = prefs(context).getStringSet(key(ownerId), null) ?: return mutableSetOf()
        // Entries that do not parse as integers are dropped, so a stored {"5","x"} loads as {5}.
        return saved.mapNotNull { it.toIntOrNull() }.toMutableSet()
    }

    fun add(context: Context, ownerId: Int, peerId: Int) {
        // Non-positive ids and self-blocking are ignored, so owner 7 blocking 7 writes nothing.
        if (ownerId <= 0 || peerId <= 0 || peerId == ownerId) return
        val values = load(context, ownerId)
        values.add(peerId)
        save(context, ownerId, values)
    }

    fun remove(context: Context, ownerId: Int, peerId: Int) {
        if (ownerId <= 0) return
        val values = load(context, ownerId)
        values.remove(peerId)
        save(context, ownerId, values)
    }

    fun contains(context: Context, ownerId: Int, peerId: Int): Boolean {
        return peerId in load(context, ownerId)
    }

    fun replace(context: Context, ownerId: Int, ids: Collection<Int>) {
        if (ownerId <= 0) return
        // Duplicates collapse, so owner 3 passing [3, 0, 5, 5] stores just {5}.
        val clean = ids.filter { it > 0 && it != ownerId }.toSet()
        save(context, ownerId, clean)
    }

    private fun save(context: Context, ownerId: Int, ids: Set<Int>) {
        prefs(context).edit()
            .putStringSet(key(ownerId), ids.map { it.toString() }.toSet())
            .apply()
    }
}

package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    /**
     * SQLite NOCASE folds only ASCII letters, so non-ASCII names sort by their exact case;
     * peerUserId breaks ties.
     */
    @Query("SELECT * FROM contacts WHERE ownerUserId = :ownerUserId ORDER BY name COLLATE NOCASE ASC, peerUserId ASC")
    fun observeContacts(ownerUserId: Int): Flow<List<ContactEntity>>

    /**
     * A conflicting primary key replaces the existing contact row instead of failing the batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<ContactEntity>)

    /**
     * Removes every contact of this owner. Other owners' contacts are untouched.
     */
    @Query("DELETE FROM contacts WHERE ownerUserId = :ownerUserId")
    suspend fun clearForOwner(ownerUserId: Int)
}

/*
 * Stores the signed-in account in the accounts table, where a row with isCurrent set marks the
 * current user. replaceCurrent clears every marker and then saves the given account marked, in one
 * transaction, so that call leaves exactly one row marked.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface AccountDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(account: AccountEntity)

    @Transaction
    suspend fun replaceCurrent(account: AccountEntity) {
        clearCurrentMarker()
        upsert(account.copy(isCurrent = true))
    }

    @Query("SELECT * FROM accounts WHERE isCurrent = 1 LIMIT 1")
    fun observeCurrentAccount(): Flow<AccountEntity?>

    @Query("SELECT * FROM accounts WHERE isCurrent = 1 LIMIT 1")
    suspend fun getCurrentAccount(): AccountEntity?

    @Query("UPDATE accounts SET isCurrent = 0")
    suspend fun clearCurrentMarker()
}

/*
 * Room DAO for KConfig rows: insert returns the new row id, update rewrites a row, and deleteById
 * returns how many rows were removed, zero when none matched.
 */
package app.config

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Update

/**
 * Room writes the queries; __db is the database they run on, which LoadKeysAction reads through.
 */
@Dao
abstract class KeyDao(val __db: RoomDatabase) : KConfig.KConfigListener {

    @Insert
    abstract fun insert(config: KConfig): Long

    @Update
    abstract fun update(config: KConfig)

    @Query("DELETE FROM KConfig WHERE id = :id")
    abstract fun deleteById(id: Long): Int
}

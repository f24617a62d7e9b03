package com.manager.vp.database

import com.manager.vp.App
import app.config.KConfig
import app.config.KeyDao
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [KConfig::class], version = 1, exportSchema = false)
abstract class SvpDatabase : RoomDatabase() {
    abstract val configListener: KeyDao

    companion object {
        /**
         * lazy runs DatabaseFactory once on first use and keeps its result, so a failed build
         * stays null and is not retried.
         */
        private val instance by lazy(DatabaseFactory)

        val database: KConfig.KConfigListener
            get() = instance!!.configListener

        @JvmStatic
        fun keyDao(): KeyDao = instance!!.configListener
    }

    private object DatabaseFactory : () -> SvpDatabase? {
        override fun invoke(): SvpDatabase? {
            return try {
                val application = App.context
                if ("svp.db".trim().length == 0) {
                    throw IllegalArgumentException("Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder")
                }
                Room.databaseBuilder(application, SvpDatabase::class.java, "svp.db")
                    .enableMultiInstanceInvalidation()
                    .fallbackToDestructiveMigration()
                    .allowMainThreadQueries()
                    .build()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}

/*
 * Holds a process-wide Room database whose only entity is KConfig, built on first use of the
 * companion's database property or keyDao(). Both return the same KeyDao, one typed as
 * KConfig.KConfigListener.
 */
package com.manager.vp.database

import com.manager.vp.App
import app.config.KConfig
import app.config.KeyDao
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [KConfig::class], version = 1, exportSchema = false)
abstract class SvpDatabase : RoomDatabase() {
    abstract val keyDao: KeyDao

    companion object {
        /**
         * The default lazy is synchronized and caches even a null result, so a failed build is
         * never retried and every later accessor call throws at the !!.
         */
        private val instance by lazy(DatabaseFactory)

        val database: KConfig.KConfigListener
            get() = instance!!.keyDao

        @JvmStatic
        fun keyDao(): KeyDao = instance!!.keyDao
    }

    private object DatabaseFactory : () -> SvpDatabase? {
        override fun invoke(): SvpDatabase? {
            return try {
                // Schema changes drop and recreate svp.db rather than migrate, and queries may run
                // on the main thread.
                Room.databaseBuilder(App.context, SvpDatabase::class.java, "svp.db")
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

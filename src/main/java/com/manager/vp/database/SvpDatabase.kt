package com.manager.vp.database

import com.manager.vp.App
import app.config.KConfigListener
import j.s.h

abstract class SvpDatabase : h() {
    abstract val configListener: KConfigListener

    companion object {
        /**
         * lazy runs DatabaseFactory once on first use and keeps its result, so a failed build
         * stays null and is not retried.
         */
        private val instance by lazy(DatabaseFactory)

        val database: KConfigListener
            get() = instance!!.configListener
    }

    private object DatabaseFactory : () -> SvpDatabase? {
        override fun invoke(): SvpDatabase? {
            return try {
                val application = App.preferences
                if ("svp.db".trim().length == 0) {
                    throw IllegalArgumentException("Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder")
                }
                val builder = h.a<SvpDatabase>(application, SvpDatabase::class.java, "svp.db")
                // Builder flags are set directly before building the database
                builder.i = builder.b != null
                builder.j = false
                builder.k = true
                builder.g = true
                builder.a()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}

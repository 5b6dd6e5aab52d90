/*
 * Declares the Room database that holds the transaction outbox and device log tables, and hands
 * out one lazily built instance.
 */
package com.bradatra.dietafinanceira.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [TransactionOutbox::class, DeviceLog::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun transactionOutboxDao(): TransactionOutboxDao
    abstract fun deviceLogDao(): DeviceLogDao

    companion object {
        /**
         * Volatile makes the stored instance visible across threads, and the second null check
         * inside synchronized stops two racing callers from each building a database.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * One instance per process; Room finds the generated AppDatabase_Impl by name.
         */
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "dietafinanceira.db")
                    .build().also { INSTANCE = it }
            }
    }
}

package com.bradatra.dietafinanceira.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    private volatile DeviceLogDao _deviceLogDao;
    private volatile TransactionOutboxDao _transactionOutboxDao;

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Schema version 1. A schema change needs a higher version plus a migration, or the open
        // fails or falls back to a destructive rebuild.
        SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `transaction_outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source` TEXT NOT NULL, `amount` REAL NOT NULL, `merchant` TEXT, `cardLastDigits` TEXT, `transactionAtEpochMillis` INTEGER NOT NULL, `rawNotification` TEXT NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `deliveredAtEpochMillis` INTEGER, `attemptCount` INTEGER NOT NULL, `failedPermanently` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `device_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `level` TEXT NOT NULL, `tag` TEXT NOT NULL, `message` TEXT NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `sent` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity hash stored here must equal the first hash passed to RoomOpenHelper
                // below. If they differ, opening the database is treated as a schema change.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '49ac57b95ce5683cbea5d1ae4519980c')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Tables are dropped first, then every registered callback is told of the
                // destructive migration.
                db.execSQL("DROP TABLE IF EXISTS `transaction_outbox`");
                db.execSQL("DROP TABLE IF EXISTS `device_logs`");
                List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase db) {
                List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is stored and the invalidation tracker set up before any user
                // callback runs, so a callback's onOpen can already query and observe.
                AppDatabase_Impl.this.mDatabase = db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            // Compares the live tables against the expected schema. The column definitions must
            // mirror createAllTables exactly, including nullability and primary key position.
            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Column arguments are name, type, not-null flag, primary key position (1 for id,
                // 0 otherwise), default value and origin. Only merchant, cardLastDigits and
                // deliveredAtEpochMillis may be null.
                HashMap<String, TableInfo.Column> _columnsTransactionOutbox = new HashMap<>(11);
                _columnsTransactionOutbox.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsTransactionOutbox.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, 1));
                _columnsTransactionOutbox.put("amount", new TableInfo.Column("amount", "REAL", true, 0, null, 1));
                _columnsTransactionOutbox.put("merchant", new TableInfo.Column("merchant", "TEXT", false, 0, null, 1));
                _columnsTransactionOutbox.put("cardLastDigits", new TableInfo.Column("cardLastDigits", "TEXT", false, 0, null, 1));
                _columnsTransactionOutbox.put("transactionAtEpochMillis", new TableInfo.Column("transactionAtEpochMillis", "INTEGER", true, 0, null, 1));
                _columnsTransactionOutbox.put("rawNotification", new TableInfo.Column("rawNotification", "TEXT", true, 0, null, 1));
                _columnsTransactionOutbox.put("createdAtEpochMillis", new TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, 1));
                _columnsTransactionOutbox.put("deliveredAtEpochMillis", new TableInfo.Column("deliveredAtEpochMillis", "INTEGER", false, 0, null, 1));
                _columnsTransactionOutbox.put("attemptCount", new TableInfo.Column("attemptCount", "INTEGER", true, 0, null, 1));
                _columnsTransactionOutbox.put("failedPermanently", new TableInfo.Column("failedPermanently", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysTransactionOutbox = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesTransactionOutbox = new HashSet<>(0);
                TableInfo _infoTransactionOutbox = new TableInfo("transaction_outbox", _columnsTransactionOutbox, _foreignKeysTransactionOutbox, _indicesTransactionOutbox);
                TableInfo _existingTransactionOutbox = TableInfo.read(db, "transaction_outbox");
                // The first mismatching table ends validation, and its message shows both the
                // expected and the found definitions.
                if (!_infoTransactionOutbox.equals(_existingTransactionOutbox)) {
                    return new RoomOpenHelper.ValidationResult(false, "transaction_outbox(com.bradatra.dietafinanceira.data.TransactionOutbox).\n Expected:\n" + _infoTransactionOutbox + "\n Found:\n" + _existingTransactionOutbox);
                }
                HashMap<String, TableInfo.Column> _columnsDeviceLogs = new HashMap<>(6);
                _columnsDeviceLogs.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsDeviceLogs.put("level", new TableInfo.Column("level", "TEXT", true, 0, null, 1));
                _columnsDeviceLogs.put("tag", new TableInfo.Column("tag", "TEXT", true, 0, null, 1));
                _columnsDeviceLogs.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, 1));
                _columnsDeviceLogs.put("createdAtEpochMillis", new TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, 1));
                _columnsDeviceLogs.put("sent", new TableInfo.Column("sent", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysDeviceLogs = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesDeviceLogs = new HashSet<>(0);
                TableInfo _infoDeviceLogs = new TableInfo("device_logs", _columnsDeviceLogs, _foreignKeysDeviceLogs, _indicesDeviceLogs);
                TableInfo _existingDeviceLogs = TableInfo.read(db, "device_logs");
                if (!_infoDeviceLogs.equals(_existingDeviceLogs)) {
                    return new RoomOpenHelper.ValidationResult(false, "device_logs(com.bradatra.dietafinanceira.data.DeviceLog).\n Expected:\n" + _infoDeviceLogs + "\n Found:\n" + _existingDeviceLogs);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "49ac57b95ce5683cbea5d1ae4519980c", "9851f072845cc3304849d4e197c40de0");
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the schema has no full-text shadow tables and no views.
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // Every table that observers may watch must be listed here, or changes to it raise no
        // invalidation.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "transaction_outbox", "device_logs");
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Clearing takes a write lock and a VACUUM, so it must not run on the main thread.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both tables are emptied in one transaction, so a failure part way through leaves
            // neither table cleared.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `transaction_outbox`");
            _db.execSQL("DELETE FROM `device_logs`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Checkpoint only after the transaction has ended, so the deleted pages reach the main
            // database file before VACUUM reclaims the space.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction. If the caller already holds an outer
            // transaction, endTransaction leaves it open and the VACUUM is skipped.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        // Lists the type converters each DAO needs, so they can be checked against those supplied
        // when the database is built.
        _typeConvertersMap.put(TransactionOutboxDao.class, TransactionOutboxDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(DeviceLogDao.class, DeviceLogDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        List<Migration> _autoMigrations = new ArrayList<>();
        return _autoMigrations;
    }

    /**
     * Lazily creates one DAO per database with double-checked locking. The field is volatile, so
     * the unlocked read never sees a half-built instance.
     */
    @Override // com.bradatra.dietafinanceira.data.AppDatabase
    public TransactionOutboxDao transactionOutboxDao() {
        if (this._transactionOutboxDao != null) {
            return this._transactionOutboxDao;
        }
        // Re-checks under the lock so that two threads racing past the first check still share one
        // instance.
        synchronized (this) {
            if (this._transactionOutboxDao == null) {
                this._transactionOutboxDao = new TransactionOutboxDao_Impl(this);
            }
            return this._transactionOutboxDao;
        }
    }

    @Override // com.bradatra.dietafinanceira.data.AppDatabase
    public DeviceLogDao deviceLogDao() {
        // Same double-checked locking as transactionOutboxDao, guarded by the same monitor.
        if (this._deviceLogDao != null) {
            return this._deviceLogDao;
        }
        synchronized (this) {
            if (this._deviceLogDao == null) {
                this._deviceLogDao = new DeviceLogDao_Impl(this);
            }
            return this._deviceLogDao;
        }
    }
}

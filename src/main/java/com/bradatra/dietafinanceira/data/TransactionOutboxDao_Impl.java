/*
 * Implements the outbox DAO, the table where captured purchases wait for delivery. insert adds a
 * row and returns its id, and getPending lists rows that are neither delivered nor marked failed.
 * Four single-statement writes stamp a delivery time, count an attempt, mark a row as failed, or
 * delete old delivered rows. Each write is run by CoroutinesRoom.execute through the private
 * update helper, which opens a transaction and hands the reused statement back. A row leaves
 * getPending once markDelivered or markFailedPermanently touches it, and purgeDeliveredOlderThan
 * removes only rows that markDelivered has stamped.
 */
package com.bradatra.dietafinanceira.data;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class TransactionOutboxDao_Impl implements TransactionOutboxDao {
    private final RoomDatabase __db;
    /**
     * The insertion adapter and the four shared statements below are each created once here and
     * reused across calls.
     */
    private final EntityInsertionAdapter<TransactionOutbox> __insertionAdapterOfTransactionOutbox;
    /**
     * A SharedSQLiteStatement lends out its cached compiled statement when that one is free and
     * compiles a new one otherwise, so every acquire must be matched by a release.
     */
    private final SharedSQLiteStatement __preparedStmtOfMarkDelivered;
    private final SharedSQLiteStatement __preparedStmtOfIncrementAttempt;
    private final SharedSQLiteStatement __preparedStmtOfMarkFailedPermanently;
    private final SharedSQLiteStatement __preparedStmtOfPurgeDeliveredOlderThan;

    public TransactionOutboxDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // Binds every TransactionOutbox column in column order; OR IGNORE skips a row whose key
        // already exists instead of failing the insert.
        this.__insertionAdapterOfTransactionOutbox = new EntityInsertionAdapter<TransactionOutbox>(__db) {
            @Override
            protected String createQuery() {
                // nullif turns id 0 into NULL, so SQLite assigns the next row id.
                return "INSERT OR IGNORE INTO `transaction_outbox` (`id`,`source`,`amount`,`merchant`,`cardLastDigits`,`transactionAtEpochMillis`,`rawNotification`,`createdAtEpochMillis`,`deliveredAtEpochMillis`,`attemptCount`,`failedPermanently`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, TransactionOutbox entity) {
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getSource());
                // amount is stored as a REAL, so 1234.56 is kept as a binary floating-point value,
                // not as whole cents.
                statement.bindDouble(3, entity.getAmount());
                // merchant, cardLastDigits and deliveredAtEpochMillis are the nullable columns,
                // each bound as SQL NULL when absent; getPending's IS NULL test depends on this
                // for deliveredAtEpochMillis.
                if (entity.getMerchant() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getMerchant());
                }
                if (entity.getCardLastDigits() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getCardLastDigits());
                }
                statement.bindLong(6, entity.getTransactionAtEpochMillis());
                // source and rawNotification are bound with bindString, which rejects null, so
                // both must be present on every row.
                statement.bindString(7, entity.getRawNotification());
                statement.bindLong(8, entity.getCreatedAtEpochMillis());
                if (entity.getDeliveredAtEpochMillis() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, entity.getDeliveredAtEpochMillis());
                }
                statement.bindLong(10, entity.getAttemptCount());
                // Stored as 1 or 0 to match the failedPermanently = 0 filter in getPending.
                statement.bindLong(11, entity.getFailedPermanently() ? 1 : 0);
            }
        };
        this.__preparedStmtOfMarkDelivered = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                // The first placeholder is the delivery time and the second the row id;
                // markDelivered binds them in that order.
                return "UPDATE transaction_outbox SET deliveredAtEpochMillis = ? WHERE id = ?";
            }
        };
        this.__preparedStmtOfIncrementAttempt = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                // The increment happens inside SQLite, with no read-then-write in Java; an unknown
                // id updates no row and raises no error.
                return "UPDATE transaction_outbox SET attemptCount = attemptCount + 1 WHERE id = ?";
            }
        };
        this.__preparedStmtOfMarkFailedPermanently = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                return "UPDATE transaction_outbox SET failedPermanently = 1 WHERE id = ?";
            }
        };
        this.__preparedStmtOfPurgeDeliveredOlderThan = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                // Rows never delivered are kept whatever their age. With the cutoff SyncWorker
                // passes, now minus 7 days, a row delivered 8 days ago is deleted and one
                // delivered 6 days ago stays.
                return "DELETE FROM transaction_outbox WHERE deliveredAtEpochMillis IS NOT NULL AND deliveredAtEpochMillis < ?";
            }
        };
    }

    @Override
    public Object insert(final TransactionOutbox row, final Continuation<? super Long> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // The insert and its commit finish inside call, so the returned id belongs to a
                // committed row.
                __db.beginTransaction();
                try {
                    // -1 when OR IGNORE skipped the row.
                    final Long _result = __insertionAdapterOfTransactionOutbox.insertAndReturnId(row);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object getPending(final Continuation<? super List<TransactionOutbox>> $completion) {
        // Oldest transaction first; delivered rows and rows marked failed are left out, so the
        // list shrinks as markDelivered and markFailedPermanently run.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM transaction_outbox WHERE deliveredAtEpochMillis IS NULL AND failedPermanently = 0 ORDER BY transactionAtEpochMillis ASC", 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TransactionOutbox>>() {
            @Override
            public List<TransactionOutbox> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
                    final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
                    final int _cursorIndexOfMerchant = CursorUtil.getColumnIndexOrThrow(_cursor, "merchant");
                    final int _cursorIndexOfCardLastDigits = CursorUtil.getColumnIndexOrThrow(_cursor, "cardLastDigits");
                    final int _cursorIndexOfTransactionAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionAtEpochMillis");
                    final int _cursorIndexOfRawNotification = CursorUtil.getColumnIndexOrThrow(_cursor, "rawNotification");
                    final int _cursorIndexOfCreatedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtEpochMillis");
                    final int _cursorIndexOfDeliveredAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveredAtEpochMillis");
                    final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
                    final int _cursorIndexOfFailedPermanently = CursorUtil.getColumnIndexOrThrow(_cursor, "failedPermanently");
                    final List<TransactionOutbox> _result = new ArrayList<TransactionOutbox>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Nullable columns are tested with isNull first, because getLong or
                        // getString on a NULL column would not give Java null.
                        _result.add(new TransactionOutbox(
                                _cursor.getLong(_cursorIndexOfId),
                                _cursor.getString(_cursorIndexOfSource),
                                _cursor.getDouble(_cursorIndexOfAmount),
                                _cursor.isNull(_cursorIndexOfMerchant) ? null : _cursor.getString(_cursorIndexOfMerchant),
                                _cursor.isNull(_cursorIndexOfCardLastDigits) ? null : _cursor.getString(_cursorIndexOfCardLastDigits),
                                _cursor.getLong(_cursorIndexOfTransactionAtEpochMillis),
                                _cursor.getString(_cursorIndexOfRawNotification),
                                _cursor.getLong(_cursorIndexOfCreatedAtEpochMillis),
                                _cursor.isNull(_cursorIndexOfDeliveredAtEpochMillis) ? null : _cursor.getLong(_cursorIndexOfDeliveredAtEpochMillis),
                                _cursor.getInt(_cursorIndexOfAttemptCount),
                                _cursor.getInt(_cursorIndexOfFailedPermanently) != 0));
                    }
                    // With no pending rows the result is an empty list.
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object markDelivered(final long id, final long deliveredAt, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // acquire lends out the shared compiled statement and update releases it, so the
                // two calls must stay paired.
                final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDelivered.acquire();
                _stmt.bindLong(1, deliveredAt);
                _stmt.bindLong(2, id);
                return update(__preparedStmtOfMarkDelivered, _stmt);
            }
        }, $completion);
    }

    @Override
    public Object incrementAttempt(final long id, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementAttempt.acquire();
                _stmt.bindLong(1, id);
                return update(__preparedStmtOfIncrementAttempt, _stmt);
            }
        }, $completion);
    }

    @Override
    public Object markFailedPermanently(final long id, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfMarkFailedPermanently.acquire();
                _stmt.bindLong(1, id);
                // Setting the flag removes the row from getPending but keeps it in the table; the
                // purge deletes it only if it also has a delivery time.
                return update(__preparedStmtOfMarkFailedPermanently, _stmt);
            }
        }, $completion);
    }

    @Override
    public Object purgeDeliveredOlderThan(final long cutoff, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfPurgeDeliveredOlderThan.acquire();
                // The comparison is strictly less-than, so a row delivered exactly at the cutoff
                // is kept.
                _stmt.bindLong(1, cutoff);
                return update(__preparedStmtOfPurgeDeliveredOlderThan, _stmt);
            }
        }, $completion);
    }

    // Executes a bound UPDATE/DELETE in a transaction, then returns the statement for reuse.
    private Unit update(SharedSQLiteStatement shared, SupportSQLiteStatement _stmt) {
        // The outer finally releases the statement even when beginTransaction or the update
        // throws, so a failed write does not keep the shared statement lent out.
        try {
            __db.beginTransaction();
            try {
                // The count of affected rows is discarded, so an id that matches no row still
                // completes normally.
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                __db.endTransaction();
            }
        } finally {
            shared.release(_stmt);
        }
    }

    /**
     * Empty: every TransactionOutbox column maps to a type Room stores directly.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}

/*
 * Implements DeviceLogDao on Room's coroutine support: each suspend method wraps its SQL in a
 * Callable, and CoroutinesRoom.execute runs it and resumes the caller through the Continuation
 * with the result. The two writes pass true as the transaction flag and also open an explicit
 * transaction. The read passes false and a cancellation signal. SyncWorker uses the methods in
 * order: getUnsent, upload, then markSent with the ids of the rows it fetched.
 */
package com.bradatra.dietafinanceira.data;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class DeviceLogDao_Impl implements DeviceLogDao {
    private final RoomDatabase __db;
    /**
     * Built once in the constructor and reused by every insert; it holds the INSERT text and the
     * binding of a DeviceLog's fields.
     */
    private final EntityInsertionAdapter<DeviceLog> __insertionAdapterOfDeviceLog;

    public DeviceLogDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDeviceLog = new EntityInsertionAdapter<DeviceLog>(__db) {
            @Override
            protected String createQuery() {
                // OR ABORT makes a constraint clash throw instead of skipping the row; nullif
                // turns the default id 0 into NULL, so SQLite picks the next row id.
                return "INSERT OR ABORT INTO `device_logs` (`id`,`level`,`tag`,`message`,`createdAtEpochMillis`,`sent`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, DeviceLog entity) {
                // Placeholders are numbered from 1 in the order of the column list, so these
                // indices must follow createQuery's column order.
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getLevel());
                statement.bindString(3, entity.getTag());
                statement.bindString(4, entity.getMessage());
                statement.bindLong(5, entity.getCreatedAtEpochMillis());
                // The Boolean is stored as 1 or 0, which the sent = 0 filter in getUnsent and the
                // sent = 1 update in markSent rely on.
                statement.bindLong(6, entity.getSent() ? 1 : 0);
            }
        };
    }

    @Override
    public Object insert(final DeviceLog log, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // If insert throws before setTransactionSuccessful, endTransaction in the finally
                // block rolls the transaction back.
                __db.beginTransaction();
                try {
                    __insertionAdapterOfDeviceLog.insert(log);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object getUnsent(final Continuation<? super List<DeviceLog>> $completion) {
        // The 0 is the number of bind arguments; release in the finally block below returns this
        // query object to Room for reuse.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM device_logs WHERE sent = 0 ORDER BY createdAtEpochMillis ASC", 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DeviceLog>>() {
            @Override
            public List<DeviceLog> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Columns are found by name, so SELECT * still maps correctly if the table's
                    // column order changes; a missing column throws.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
                    final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
                    final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
                    final int _cursorIndexOfCreatedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtEpochMillis");
                    final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
                    // Presized to the row count; with no unsent rows the result is an empty list.
                    final List<DeviceLog> _result = new ArrayList<DeviceLog>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Arguments follow DeviceLog's constructor order; sent is rebuilt from the
                        // stored integer, where any nonzero value means true.
                        _result.add(new DeviceLog(
                                _cursor.getLong(_cursorIndexOfId),
                                _cursor.getString(_cursorIndexOfLevel),
                                _cursor.getString(_cursorIndexOfTag),
                                _cursor.getString(_cursorIndexOfMessage),
                                _cursor.getLong(_cursorIndexOfCreatedAtEpochMillis),
                                _cursor.getInt(_cursorIndexOfSent) != 0));
                    }
                    return _result;
                } finally {
                    // The cursor is closed and the query released even when reading a row throws.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object markSent(final List<Long> ids, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // One placeholder per id, each bound below.
                final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                _stringBuilder.append("UPDATE device_logs SET sent = 1 WHERE id IN (");
                // For three ids the text becomes "UPDATE device_logs SET sent = 1 WHERE id IN
                // (?,?,?)"; it is built on each call because the placeholder count follows the
                // list size.
                StringUtil.appendPlaceholders(_stringBuilder, ids.size());
                _stringBuilder.append(")");
                final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
                // The index starts at 1 and advances once per id, so the ids fill the placeholders
                // in list order.
                int _argIndex = 1;
                for (Long _item : ids) {
                    _stmt.bindLong(_argIndex++, _item);
                }
                // Compiling and binding happen before the transaction begins; only executing the
                // update runs inside it.
                __db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Empty: no column of DeviceLog needs a type converter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}

/*
 * Implements ChunkDao on a RoomDatabase with prepared SQL. The constructor builds one adapter or
 * shared statement per write operation, and each method binds the entity fields or arguments to
 * the placeholders and runs the statement. Every write runs in its own transaction, committed only
 * if the statement returns without throwing, and every method first asserts that no suspending
 * transaction is active. Reads map each cursor row back to a Chunk through its constructor, set
 * the id afterwards, and close the cursor and release the query even on failure.
 */
package com.taltevel.chatflix.communications.chunksuploader.database.interfaces;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.taltevel.chatflix.communications.chunksuploader.database.entities.Chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChunkDao_Impl implements ChunkDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Chunk> __insertionAdapterOfChunk;

  private final EntityDeletionOrUpdateAdapter<Chunk> __deletionAdapterOfChunk;

  private final EntityDeletionOrUpdateAdapter<Chunk> __updateAdapterOfChunk;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllChunksForRequest;

  public ChunkDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Bind positions must follow the column list: id, upload_request_id, chunk_index, path,
    // percentage, size. nullif(?, 0) turns an id of 0, the default for a new Chunk, into NULL so
    // SQLite assigns a fresh rowid; a non-zero id combined with REPLACE overwrites that row.
    this.__insertionAdapterOfChunk = new EntityInsertionAdapter<Chunk>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Chunks` (`id`,`upload_request_id`,`chunk_index`,`path`,`percentage`,`size`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Chunk value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.upload_request_id);
        stmt.bindLong(3, value.chunk_index);
        // bindString does not accept null, so a null path is bound as SQL NULL explicitly.
        if (value.path == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.path);
        }
        stmt.bindDouble(5, value.percentage);
        stmt.bindLong(6, value.size);
      }
    };
    // Deletion matches on id alone; since the insert never stores id 0, a Chunk whose id was never
    // set from a row matches nothing.
    this.__deletionAdapterOfChunk = new EntityDeletionOrUpdateAdapter<Chunk>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Chunks` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Chunk value) {
        stmt.bindLong(1, value.id);
      }
    };
    // Rewrites every column of the row whose id equals the entity id, with parameter 7 repeating
    // the id for the WHERE clause. A Chunk with id 0 updates nothing, and a constraint conflict
    // aborts the statement.
    this.__updateAdapterOfChunk = new EntityDeletionOrUpdateAdapter<Chunk>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Chunks` SET `id` = ?,`upload_request_id` = ?,`chunk_index` = ?,`path` = ?,`percentage` = ?,`size` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Chunk value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.upload_request_id);
        stmt.bindLong(3, value.chunk_index);
        if (value.path == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.path);
        }
        stmt.bindDouble(5, value.percentage);
        stmt.bindLong(6, value.size);
        stmt.bindLong(7, value.id);
      }
    };
    // Shared statements are compiled once and reused; binding must happen between acquire and
    // release so concurrent callers do not mix arguments.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Chunks WHERE upload_request_id = ? AND chunk_index = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllChunksForRequest = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Chunks WHERE upload_request_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Chunk chunk) {
    __db.assertNotSuspendingTransaction();
    // endTransaction commits only if setTransactionSuccessful was reached; if insert throws, the
    // finally block rolls the transaction back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfChunk.insert(chunk);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Chunk chunk) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle reports the affected row count, which this void method drops, so a delete that
      // matched nothing looks the same to the caller as one that removed a row.
      __deletionAdapterOfChunk.handle(chunk);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Chunk chunk) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfChunk.handle(chunk);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final int upload_request_id, final int chunk_index) {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after endTransaction, so the
    // statement returns to the pool even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // Example: delete(5, 2) binds 5 to the first placeholder and 2 to the second and removes only
    // chunk 2 of request 5; the other chunks of request 5 keep their indices, so gaps can appear.
    _stmt.bindLong(_argIndex, upload_request_id);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, chunk_index);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAllChunksForRequest(final int upload_request_id) {
    __db.assertNotSuspendingTransaction();
    // Removes every chunk of the request in one statement; when no rows match, it affects zero
    // rows and still commits.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllChunksForRequest.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, upload_request_id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllChunksForRequest.release(_stmt);
    }
  }

  @Override
  public List<Chunk> getChunks(final int upload_request_id) {
    final String _sql = "SELECT * FROM Chunks WHERE upload_request_id = ? ORDER BY chunk_index ASC";
    // The second argument is the number of placeholders (1). The query object may come from a
    // pool, which is why release is called in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, upload_request_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow fails
      // at once if the result lacks a column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUploadRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_request_id");
      final int _cursorIndexOfChunkIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "chunk_index");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfPercentage = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      // Presized from the row count; with no matching rows the method returns an empty list, never
      // null.
      final List<Chunk> _result = new ArrayList<Chunk>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final int _tmpUpload_request_id;
        _tmpUpload_request_id = _cursor.getInt(_cursorIndexOfUploadRequestId);
        final int _tmpChunk_index;
        _tmpChunk_index = _cursor.getInt(_cursorIndexOfChunkIndex);
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final float _tmpPercentage;
        _tmpPercentage = _cursor.getFloat(_cursorIndexOfPercentage);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        final Chunk _item;
        // Arguments follow Chunk's parameter order, size before percentage, not the column order.
        // The id has no constructor parameter, so it is assigned after construction.
        _item = new Chunk(_tmpUpload_request_id,_tmpChunk_index,_tmpPath,_tmpSize,_tmpPercentage);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Chunk getChunk(final int upload_request_id, final int chunk_index) {
    final String _sql = "SELECT * FROM Chunks WHERE upload_request_id = ? AND chunk_index = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, upload_request_id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, chunk_index);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUploadRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_request_id");
      final int _cursorIndexOfChunkIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "chunk_index");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfPercentage = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final Chunk _result;
      // Only the first row is read; extra matching rows are ignored, and an empty result yields
      // null.
      if(_cursor.moveToFirst()) {
        final int _tmpUpload_request_id;
        _tmpUpload_request_id = _cursor.getInt(_cursorIndexOfUploadRequestId);
        final int _tmpChunk_index;
        _tmpChunk_index = _cursor.getInt(_cursorIndexOfChunkIndex);
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final float _tmpPercentage;
        _tmpPercentage = _cursor.getFloat(_cursorIndexOfPercentage);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _result = new Chunk(_tmpUpload_request_id,_tmpChunk_index,_tmpPath,_tmpSize,_tmpPercentage);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.id = _tmpId;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because Chunk has only primitive and String columns, so no type
  // converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

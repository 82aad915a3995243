/*
 * Implements UploadRequestDao over a Room database for the UploadRequests table, which holds one
 * row per upload with sender, chunk count, file extension, width, height, status, creation text
 * and size. The constructor builds four reusable statement helpers on the same database: an
 * insert-or-replace adapter, a delete-by-entity adapter, a full-row update adapter and a shared
 * delete-by-id statement. Each write method runs its helper inside its own transaction. getAll and
 * request run a query, copy each column by name onto new UploadRequest objects, then close the
 * cursor and release the query.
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

import com.taltevel.chatflix.communications.chunksuploader.database.entities.UploadRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UploadRequestDao_Impl implements UploadRequestDao {
  /**
   * Every adapter, statement and query in this class runs against this one database.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<UploadRequest> __insertionAdapterOfUploadRequest;

  private final EntityDeletionOrUpdateAdapter<UploadRequest> __deletionAdapterOfUploadRequest;

  private final EntityDeletionOrUpdateAdapter<UploadRequest> __updateAdapterOfUploadRequest;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public UploadRequestDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The column list below fixes the bind order: the bind method must fill indexes 1 to 9 in the
    // same order.
    this.__insertionAdapterOfUploadRequest = new EntityInsertionAdapter<UploadRequest>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL, so a new object whose id is still 0 lets SQLite
        // assign the key when id is an integer primary key. OR REPLACE overwrites a row with a
        // clashing key instead of failing.
        return "INSERT OR REPLACE INTO `UploadRequests` (`id`,`sender_id`,`number_of_chunks`,`file_extension`,`width`,`height`,`status`,`created`,`size`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UploadRequest value) {
        stmt.bindLong(1, value.id);
        // Nullable string fields bind SQL NULL. Numeric fields are bound as plain longs, so a
        // width, status or size of 0 is stored as a real 0.
        if (value.sender_id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.sender_id);
        }
        stmt.bindLong(3, value.number_of_chunks);
        if (value.file_extension == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.file_extension);
        }
        stmt.bindLong(5, value.width);
        stmt.bindLong(6, value.height);
        stmt.bindLong(7, value.status);
        if (value.created == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.created);
        }
        stmt.bindLong(9, value.size);
      }
    };
    // Deletion matches on id alone, and the other fields of the passed object are ignored.
    this.__deletionAdapterOfUploadRequest = new EntityDeletionOrUpdateAdapter<UploadRequest>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `UploadRequests` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UploadRequest value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfUploadRequest = new EntityDeletionOrUpdateAdapter<UploadRequest>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail this statement and undo its changes, for
        // example setting id to a value another row already holds.
        return "UPDATE OR ABORT `UploadRequests` SET `id` = ?,`sender_id` = ?,`number_of_chunks` = ?,`file_extension` = ?,`width` = ?,`height` = ?,`status` = ?,`created` = ?,`size` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UploadRequest value) {
        stmt.bindLong(1, value.id);
        if (value.sender_id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.sender_id);
        }
        stmt.bindLong(3, value.number_of_chunks);
        if (value.file_extension == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.file_extension);
        }
        stmt.bindLong(5, value.width);
        stmt.bindLong(6, value.height);
        stmt.bindLong(7, value.status);
        if (value.created == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.created);
        }
        stmt.bindLong(9, value.size);
        // The id is bound twice, once for SET and once for WHERE, so the row is found by its
        // current id and keeps it. An object whose id matches no row changes nothing.
        stmt.bindLong(10, value.id);
      }
    };
    // Compiled once and reused by delete(int), which must acquire it before use and release it
    // afterwards.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM UploadRequests WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final UploadRequest uploadRequest) {
    // Room check that throws when this blocking call is made from inside a suspending Room
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // endTransaction commits only if setTransactionSuccessful ran first. If the insert throws,
      // that step is skipped and the work is rolled back.
      __insertionAdapterOfUploadRequest.insert(uploadRequest);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final UploadRequest uploadRequest) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the DELETE for this entity's id. If no row has that id, nothing is removed and no
      // error is raised.
      __deletionAdapterOfUploadRequest.handle(uploadRequest);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final UploadRequest uploadRequest) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfUploadRequest.handle(uploadRequest);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final int id) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared compiled statement, so binding and executing must finish before the
    // release in the finally block.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // Removes the row with this id if there is one. When zero rows are affected, the method
      // returns normally.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction, so the statement goes back for reuse even when the
      // delete throws.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<UploadRequest> getAll() {
    final String _sql = "SELECT * FROM UploadRequests";
    // The 0 is the number of bind arguments this query takes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once by name before the loop. If a column is missing, this
      // throws instead of reading the wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
      final int _cursorIndexOfNumberOfChunks = CursorUtil.getColumnIndexOrThrow(_cursor, "number_of_chunks");
      final int _cursorIndexOfFileExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "file_extension");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      // Capacity is set to the row count. When there are no rows, the result is an empty list,
      // never null.
      final List<UploadRequest> _result = new ArrayList<UploadRequest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UploadRequest _item;
        _item = new UploadRequest();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // String columns are checked for NULL before reading, so a NULL stays null in the object
        // instead of being read as text.
        if (_cursor.isNull(_cursorIndexOfSenderId)) {
          _item.sender_id = null;
        } else {
          _item.sender_id = _cursor.getString(_cursorIndexOfSenderId);
        }
        _item.number_of_chunks = _cursor.getInt(_cursorIndexOfNumberOfChunks);
        if (_cursor.isNull(_cursorIndexOfFileExtension)) {
          _item.file_extension = null;
        } else {
          _item.file_extension = _cursor.getString(_cursorIndexOfFileExtension);
        }
        _item.width = _cursor.getInt(_cursorIndexOfWidth);
        _item.height = _cursor.getInt(_cursorIndexOfHeight);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        if (_cursor.isNull(_cursorIndexOfCreated)) {
          _item.created = null;
        } else {
          _item.created = _cursor.getString(_cursorIndexOfCreated);
        }
        // size is read as a long, while the other numeric columns are read as ints, matching how
        // it is bound on write.
        _item.size = _cursor.getLong(_cursorIndexOfSize);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UploadRequest request(final int id) {
    final String _sql = "SELECT * FROM UploadRequests WHERE id = ?";
    // One bind argument, which is filled with the requested id next.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
      final int _cursorIndexOfNumberOfChunks = CursorUtil.getColumnIndexOrThrow(_cursor, "number_of_chunks");
      final int _cursorIndexOfFileExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "file_extension");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final UploadRequest _result;
      // Only the first row is read. If no row has this id, the method returns null, so callers
      // must check for it.
      if(_cursor.moveToFirst()) {
        _result = new UploadRequest();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSenderId)) {
          _result.sender_id = null;
        } else {
          _result.sender_id = _cursor.getString(_cursorIndexOfSenderId);
        }
        _result.number_of_chunks = _cursor.getInt(_cursorIndexOfNumberOfChunks);
        if (_cursor.isNull(_cursorIndexOfFileExtension)) {
          _result.file_extension = null;
        } else {
          _result.file_extension = _cursor.getString(_cursorIndexOfFileExtension);
        }
        _result.width = _cursor.getInt(_cursorIndexOfWidth);
        _result.height = _cursor.getInt(_cursorIndexOfHeight);
        _result.status = _cursor.getInt(_cursorIndexOfStatus);
        if (_cursor.isNull(_cursorIndexOfCreated)) {
          _result.created = null;
        } else {
          _result.created = _cursor.getString(_cursorIndexOfCreated);
        }
        _result.size = _cursor.getLong(_cursorIndexOfSize);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list because every field maps directly to a plain SQLite type and needs no
   * converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

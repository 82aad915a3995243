/*
 * Concrete UploadsDatabase that creates the schema for both tables and opens SQLite with the
 * identity hash guarding that schema. It also sets up change tracking on both tables and hands out
 * one lazily built instance of each DAO. RoomDatabase calls createOpenHelper and
 * createInvalidationTracker while initialising. Callers then use the DAO getters and
 * clearAllTables.
 */
package com.taltevel.chatflix.communications.chunksuploader.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.taltevel.chatflix.communications.chunksuploader.database.interfaces.ChunkDao;
import com.taltevel.chatflix.communications.chunksuploader.database.interfaces.ChunkDao_Impl;
import com.taltevel.chatflix.communications.chunksuploader.database.interfaces.UploadRequestDao;
import com.taltevel.chatflix.communications.chunksuploader.database.interfaces.UploadRequestDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UploadsDatabase_Impl extends UploadsDatabase {
  private volatile UploadRequestDao _uploadRequestDao;

  private volatile ChunkDao _chunkDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // RoomOpenHelper writes the identity hash into room_master_table itself and checks it on
    // every later open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Chunks.upload_request_id refers to UploadRequests by value only, with no foreign key or
        // index. Removing a request therefore leaves its chunks. The column names and types here
        // must match the entity fields.
        db.execSQL("CREATE TABLE IF NOT EXISTS `UploadRequests` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sender_id` TEXT, `created` TEXT, `number_of_chunks` INTEGER NOT NULL, `status` INTEGER NOT NULL, `size` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `file_extension` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `Chunks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `upload_request_id` INTEGER NOT NULL, `chunk_index` INTEGER NOT NULL, `path` TEXT, `percentage` REAL NOT NULL, `size` INTEGER NOT NULL)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Drops both tables so createAllTables can rebuild them empty; their rows are lost.
        db.execSQL("DROP TABLE IF EXISTS `UploadRequests`");
        db.execSQL("DROP TABLE IF EXISTS `Chunks`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase is set before the invalidation tracker starts, because the tracker works
        // through this open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }
    }, "8dc14b70e2a6c7028a4793652c0ae61d");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both tables are observed; the empty maps mean there are no shadow tables and no views.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "UploadRequests", "Chunks");
  }

  @Override
  public void clearAllTables() {
    // Room refuses the main thread here unless the builder allowed main-thread queries, as
    // DatabaseProvider's builder does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables end up empty or neither changes.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `UploadRequests`");
      _db.execSQL("DELETE FROM `Chunks`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each DAO class maps to the converter classes it needs, as listed by its implementation.
    _typeConvertersMap.put(UploadRequestDao.class, UploadRequestDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChunkDao.class, ChunkDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public UploadRequestDao uploadRequestDao() {
    // Double-checked lazy creation: the volatile field lets the fast path skip the lock, and the
    // lock ensures only one DAO per database is built.
    if (_uploadRequestDao != null) {
      return _uploadRequestDao;
    }
    synchronized (this) {
      if (_uploadRequestDao == null) {
        _uploadRequestDao = new UploadRequestDao_Impl(this);
      }
      return _uploadRequestDao;
    }
  }

  @Override
  public ChunkDao chunkDao() {
    if (_chunkDao != null) {
      return _chunkDao;
    }
    synchronized (this) {
      if (_chunkDao == null) {
        _chunkDao = new ChunkDao_Impl(this);
      }
      return _chunkDao;
    }
  }
}

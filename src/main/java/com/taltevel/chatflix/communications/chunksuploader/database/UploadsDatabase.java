/*
 * Declares the Room database holding the UploadRequests and Chunks tables, and the two DAOs
 * through which DatabaseProvider reaches them.
 */
package com.taltevel.chatflix.communications.chunksuploader.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.taltevel.chatflix.communications.chunksuploader.database.entities.Chunk;
import com.taltevel.chatflix.communications.chunksuploader.database.entities.UploadRequest;
import com.taltevel.chatflix.communications.chunksuploader.database.interfaces.ChunkDao;
import com.taltevel.chatflix.communications.chunksuploader.database.interfaces.UploadRequestDao;

/**
 * Version 1 with no migrations. Any change to either entity changes the schema Room checks on
 * open, and exportSchema false writes no schema file.
 */
@Database(entities = {UploadRequest.class, Chunk.class}, version = 1, exportSchema = false)
public abstract class UploadsDatabase extends RoomDatabase {
    public abstract UploadRequestDao uploadRequestDao();
    public abstract ChunkDao chunkDao();
}

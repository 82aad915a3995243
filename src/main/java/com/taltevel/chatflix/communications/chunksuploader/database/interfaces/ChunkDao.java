/*
 * Room access to the Chunks table, keyed two ways: the entity methods match a row by its own id,
 * while the query methods select by upload_request_id alone or together with chunk_index.
 */
package com.taltevel.chatflix.communications.chunksuploader.database.interfaces;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.taltevel.chatflix.communications.chunksuploader.database.entities.Chunk;

import java.util.List;

@Dao
public interface ChunkDao {

    /**
     * With REPLACE, inserting a Chunk whose id already exists overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insert(Chunk chunk);

    @Delete
    public void delete(Chunk chunk);

    @Update
    public void update(Chunk chunk);

    @Query("DELETE FROM Chunks WHERE upload_request_id = :upload_request_id AND chunk_index = :chunk_index")
    public void delete(int upload_request_id,  int chunk_index);

    @Query("DELETE FROM Chunks WHERE upload_request_id = :upload_request_id")
    public void deleteAllChunksForRequest(int upload_request_id);

    @Query("SELECT * FROM Chunks WHERE upload_request_id = :upload_request_id ORDER BY chunk_index ASC")
    public List<Chunk> getChunks(int upload_request_id);

    /**
     * Returns null when no row matches; if several rows share the pair, only the first is
     * returned, since nothing here makes the pair unique.
     */
    @Query("SELECT * FROM Chunks WHERE upload_request_id = :upload_request_id AND chunk_index = :chunk_index")
    public Chunk getChunk(int upload_request_id,  int chunk_index);

}

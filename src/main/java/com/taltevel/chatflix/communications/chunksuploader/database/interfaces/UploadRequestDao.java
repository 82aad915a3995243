/*
 * Room access to the UploadRequests table: the entity writes match rows by id, and the queries
 * fetch one request by id or every stored request.
 */
package com.taltevel.chatflix.communications.chunksuploader.database.interfaces;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.taltevel.chatflix.communications.chunksuploader.database.entities.UploadRequest;

import java.util.List;

@Dao
public interface UploadRequestDao {

    /**
     * With REPLACE, an insert whose id already exists overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insert(UploadRequest uploadRequest);

    @Delete
    public void delete(UploadRequest uploadRequest);

    @Update
    public void update(UploadRequest uploadRequest);

    @Query("DELETE FROM UploadRequests WHERE id = :id")
    public void delete(int id);


    /**
     * Returns null when no request has this id.
     */
    @Query("SELECT * FROM UploadRequests WHERE id = :id")
    public UploadRequest request(int id);
    /**
     * Returns all rows in no guaranteed order, since the query has no ORDER BY.
     */
    @Query("SELECT * FROM UploadRequests")
    public List<UploadRequest> getAll();

}

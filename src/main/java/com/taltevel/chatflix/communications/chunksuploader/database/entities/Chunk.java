/*
 * Room entity for the Chunks table: one piece of an upload, linked to its request by
 * upload_request_id, ordered by chunk_index, with a stored file path, progress percentage and byte
 * size.
 */
package com.taltevel.chatflix.communications.chunksuploader.database.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "Chunks")
public class Chunk {

    @PrimaryKey(autoGenerate = true)
    public int id;
    public int upload_request_id;

    public int chunk_index;
    public String path;
    public float percentage;
    public long size;

    /**
     * Takes size before percentage, which differs from the field order; ChunkDao_Impl calls it in
     * this order when reading rows back.
     */
    public Chunk(int upload_request_id,
                 int chunk_index,
                 String path,
                 long size,
                 float percentage) {
        super();
        this.upload_request_id =  upload_request_id;

        this.chunk_index =  chunk_index;
        this.path =  path;
        this.percentage =  percentage;

        this.size = size;
    }

}

/*
 * Room entity for the UploadRequests table: one upload with its sender, creation text, chunk
 * count, status code, byte size, dimensions and file extension.
 */
package com.taltevel.chatflix.communications.chunksuploader.database.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "UploadRequests")
public class UploadRequest {

    @PrimaryKey(autoGenerate = true)
    public int id;
    public String sender_id;
    public String created;


    public int number_of_chunks;

    public int status;
    public long size;

    public int width;
    public int height;
    public String file_extension;

}

/*
 * Keeps one Room database file of upload requests and their chunks behind a process-wide instance.
 * getInstance builds that instance for the application context. newUploadRequest turns the
 * server's JSON into a stored UploadRequest. The chunk methods add, list and remove Chunk rows
 * keyed by request id and chunk index. The schema does not tie chunks to requests, so
 * deleteRequest removes both itself.
 */
package com.taltevel.chatflix.communications.chunksuploader.database;

import android.content.Context;

import androidx.room.Room;

import com.taltevel.chatflix.communications.chunksuploader.database.entities.Chunk;
import com.taltevel.chatflix.communications.chunksuploader.database.entities.UploadRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The uploader's local store of upload requests and their chunks. Calls run on the caller's
 * thread, which is the main thread.
 */
public class DatabaseProvider {

    private static DatabaseProvider singleton;
    private final Context context;
    private final UploadsDatabase database;

    private DatabaseProvider(Context context) {
        this.context = context;
        this.database = Room.databaseBuilder(context, UploadsDatabase.class, "chunks_uploader.db").allowMainThreadQueries().build();
    }

    public static synchronized DatabaseProvider getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The instance is rebuilt whenever the application context differs from the one it was
        // made with, so a new Application never reuses an older database handle.
        if (singleton == null || singleton.context != appContext) {
            singleton = new DatabaseProvider(appContext);
        }
        return singleton;
    }

    /**
     * Stores the server's upload request (its "id" is the one the chunks are sent with) with the
     * file's total size. A stale local request with the same id is dropped first.
     */
    public UploadRequest newUploadRequest(JSONObject uploadRequest, long fileTotalSize) throws JSONException {
        UploadRequest request = new UploadRequest();
        // getInt throws JSONException when "id" is missing, before anything is deleted or stored.
        // Every other missing field falls back to 0 or null.
        request.id = uploadRequest.getInt("id");
        request.sender_id = uploadRequest.optString("sender_id", null);
        request.created = uploadRequest.optString("created", null);
        request.number_of_chunks = uploadRequest.optInt("number_of_chunks");
        request.status = uploadRequest.optInt("status");
        request.width = uploadRequest.optInt("width");
        request.height = uploadRequest.optInt("height");
        request.file_extension = uploadRequest.optString("file_extension", null);
        request.size = fileTotalSize;
        // Clearing first means the insert with this explicit id meets no existing row, and chunks
        // left from an earlier request with the same id are removed too.
        deleteRequest(request.id);
        database.uploadRequestDao().insert(request);
        return request;
    }

    public void insertChunk(int upload_request_id, int chunk_index, String path, long size, float percentage) {
        database.chunkDao().insert(new Chunk(upload_request_id, chunk_index, path, size, percentage));
    }

    public void deleteRequest(int id) {
        // Nothing in the schema cascades from a request to its chunks, so they are deleted here by
        // request id before the request row.
        database.chunkDao().deleteAllChunksForRequest(id);
        database.uploadRequestDao().delete(id);
    }

    public List<Chunk> getChunks(int upload_request_id) {
        return database.chunkDao().getChunks(upload_request_id);
    }

    /**
     * A chunk is identified by its request id and index, not by its own row id.
     */
    public void deleteChunk(int upload_request_id, int chunk_index) {
        database.chunkDao().delete(upload_request_id, chunk_index);
    }
}

/*
 * Uploads images and videos to a server in fixed-size pieces, using a process-wide singleton whose
 * fields hold the progress of the batch and of the file being uploaded. A file is first split into
 * 1 MiB part files in the app cache, and the server is asked to open an upload request for that
 * many parts. Each part is then recorded as a chunk row in the local database. Chunks are posted
 * one at a time as Base64 text, and each row is deleted once the server confirms it. When every
 * terminal path finishes, the rows and part files are removed, then the caller hears success,
 * error or an incomplete upload. A list of bitmaps is uploaded image by image in order, and
 * progress is weighted by pixel count.
 */
package com.taltevel.chatflix.communications.chunksuploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.taltevel.chatflix.Enums.APIResponse;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.communications.MultipartRequest;
import com.taltevel.chatflix.communications.chunksuploader.database.DatabaseProvider;
import com.taltevel.chatflix.communications.chunksuploader.database.entities.Chunk;
import com.taltevel.chatflix.communications.chunksuploader.database.entities.FileSliceInfo;
import com.taltevel.chatflix.communications.chunksuploader.database.entities.Media;
import com.taltevel.chatflix.communications.chunksuploader.database.entities.UploadRequest;
import com.taltevel.chatflix.communications.chunksuploader.helper.AlanImageCache;
import com.taltevel.chatflix.managers.AccountManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one upload chain is expected at a time, because the counters below are instance fields on
 * the singleton and each new request resets them.
 */
public class ChunksUploader {

    /**
     * Callback for a batch of bitmaps. Within this class, onDoneBefore is called immediately
     * before each onSuccess or onError. onProgress receives a fraction from 0 to 1, not a percent.
     */
    public interface OnMediasUploadCompletion {
        void onProgress(float percentage);
        void onSuccess(List<Media> medias);
        void onError(String errorMessage);
        default void onDoneBefore() {}
    }
    /**
     * Callback for one file. On every terminal path in this class, onDoneBefore runs just before
     * onSuccess or onError, after the chunk rows and part files have been removed.
     */
    public interface OnMediaUploadCompletion {
        void onSuccess(Media media);
        void onError(String errorMessage);
        default void onDoneBefore() {};
    }

    /**
     * Internal outcome of a chunk loop. onCompleted fires after the server reports the merge.
     * onIncomplete fires when retries run out or no chunk rows are left. onFailed fires on a fatal
     * server status or an unreadable response.
     */
    public interface OnChunkUploadCompletion {
        void onCompleted(Media media);
        void onIncomplete(String message);
        void onFailed(String errorMessage);
        default void onDoneBefore() {}
    }

    /**
     * The four branches that handleUploadStatus maps a chunk response status onto.
     */
    public interface UploadChunkResult {
        void onFatalError(String errorMessage);
        void onUploadFailedTryAgain();
        void onUploadSuccessSendMoreChunks(int request_id, int uploaded_chunk_index); // -- continua enviando chunks
        void onUploadSuccessMergeCompleted(Media media);
    }

    /**
     * Copy of the batch being uploaded. It is read by index by the recursive step and by the size
     * helpers.
     */
    List<Bitmap> imagesToUpload = null;
    /**
     * Media objects returned so far in the current batch, in upload order.
     */
    List<Media> mediasUploaded = null;


    /**
     * Sum of width times height over the batch, used as the denominator for batch progress.
     */
    float imagesToUploadTotalSize;
    /**
     * Pixel weight of the images the server has fully confirmed. It grows only in the success
     * callback.
     */
    float imagesToUploadUploadedConfirmedSize;
    /**
     * Count of retries for the current file. It is reset only when a new upload request is set up,
     * so retries are not reset between chunks.
     */
    private int uploadAttempt;

    /**
     * Lazily created under the synchronized getInstance. init and initialize are plain aliases for
     * it.
     */
    public static ChunksUploader singleton;
    public static ChunksUploader init() {
        return getInstance();
    }
    public static ChunksUploader initialize() {
        return getInstance();
    }
    public static synchronized ChunksUploader getInstance() {
        if (singleton == null) {
           singleton = new ChunksUploader();
            singleton.uploadAttempt = 0;
            singleton.imagesToUpload = null;
            singleton.mediasUploaded = null;
            singleton.imagesToUploadTotalSize = 0;
            singleton.imagesToUploadUploadedConfirmedSize = 0;
        }
        return singleton;
    }

    /**
     * Recomputes the total from the current copy. It must run after imagesToUpload is replaced and
     * before any progress is reported.
     */
    private void updateTotalSizeForImagesToUpload() {
        imagesToUploadTotalSize = 0;
        for (Bitmap image : imagesToUpload) {
            // An image weighs its pixel count, so a 100x100 image weighs 10000 and a 300x100 image
            // weighs 30000.
            imagesToUploadTotalSize += (float) image.getWidth() * image.getHeight();
        }
    }
    /**
     * Returns the same pixel weight as the total uses, so per-image and total values share one
     * unit.
     */
    private float sizeForImageIndex(int imageIndex) {
        Bitmap image = imagesToUpload.get(imageIndex);
        return (float) image.getWidth() * image.getHeight();
    }

    /**
     * With an empty list the total stays 0 and the recursive step immediately reports success with
     * an empty list.
     */
    public void startChunkUploadForImagesList(List<Bitmap> images, Context context, OnMediasUploadCompletion completion) {

        // This clears this uploader's copies from the previous call, not the caller's lists.
        if (imagesToUpload != null) imagesToUpload.clear();
        if (mediasUploaded != null) mediasUploaded.clear();
        // A fresh copy is taken so that later changes to the caller's list do not affect this
        // batch.
        mediasUploaded = null;
        imagesToUpload = new ArrayList<>(images);
        mediasUploaded = new ArrayList<>();
        updateTotalSizeForImagesToUpload();
        imagesToUploadUploadedConfirmedSize = 0;

        // Starts the chain at the first image. The remaining images are started from the success
        // callback.
        startChunkUploadForImagesRecursiveIndex(0, context, completion);
    }

    /**
     * Uploads the image at imgIndex, then calls itself with the next index, so images go up
     * strictly one at a time. The first error ends the batch, and medias already uploaded are not
     * passed to the callback.
     */
    private void startChunkUploadForImagesRecursiveIndex(final int imgIndex, final Context context, final OnMediasUploadCompletion completion) {
        if (imgIndex < imagesToUpload.size()) {
            // Each bitmap is written out through AlanImageCache so that it has a file Uri that can
            // be split into parts.
            Uri imageUri = AlanImageCache.saveBitmap(imagesToUpload.get(imgIndex), null, context);
            // Captured before the async call so that both callbacks use this image's weight.
            final float imageSize = sizeForImageIndex(imgIndex);
            startChunkUploadForImage(imageUri, context, new OnMediaUploadCompletion() {
                @Override
                public void onSuccess(Media media) {
                    mediasUploaded.add(media);
                    // Confirmed weight is added only after success, so in-flight progress is never
                    // counted twice.
                    imagesToUploadUploadedConfirmedSize += imageSize;
                    startChunkUploadForImagesRecursiveIndex(imgIndex + 1, context, completion);
                }
                @Override
                public void onError(String errorMessage) {
                    if (completion != null) {
                        completion.onDoneBefore();
                        completion.onError(errorMessage);
                    }
                }
            }, new MultipartRequest.MultipartProgressListener() {
                @Override
                public void transferred(long transferred, long totalSize, float percentage) {
                    // percentage here is the file-level fraction. For images weighing 10000 and
                    // 30000 with the first done and the second at 0.5, the result is (10000 +
                    // 15000) / 40000 = 0.625.
                    float imgSizeDone = imageSize * percentage;
                    float totalDoneSize = imagesToUploadUploadedConfirmedSize + imgSizeDone;
                    float totalPercentageDone = totalDoneSize / imagesToUploadTotalSize;
                    if (completion != null) completion.onProgress(totalPercentageDone);
                }
            });

        } else if (completion != null) {
            completion.onDoneBefore();
            // Hands the callback a copy, so clearing mediasUploaded on the next batch does not
            // change the list the caller received.
            completion.onSuccess(new ArrayList<>(mediasUploaded));
        }
    }

    /**
     * Convenience overload that saves the bitmap through AlanImageCache and uploads the resulting
     * Uri.
     */
    public void startChunkUploadForImage(final Bitmap image, final Context context, final OnMediaUploadCompletion completion, final MultipartRequest.MultipartProgressListener progressListener) {
        Uri imageUri = AlanImageCache.saveBitmap(image, null, context);
        startChunkUploadForImage(imageUri, context, completion, progressListener);
    }

    /**
     * The Uri's path is read directly as a local file path by splitFile. Splitting and decoding
     * happen before the server is contacted, and every failure branch after the split deletes the
     * part files.
     */
    public void startChunkUploadForImage(final Uri fileUri, final Context context, final OnMediaUploadCompletion completion, final MultipartRequest.MultipartProgressListener progressListener) {

        try {

            final String path = fileUri.getPath();
            // Part files are created in the cache dir now. From here on, each exit path must call
            // deleteSplitFiles.
            final List<FileSliceInfo> slices = splitFile(path, CHUNK_SIZE_MB, context);
            // The extension is taken from the path text and sent to the server as file_extension.
            final String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            Bitmap imageDecoded;
            try {
                // Decoding is done only to learn the width and height that the upload request
                // needs.
                imageDecoded = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.getContentResolver(), fileUri));
            } catch (IOException decodeException) {
                // The parts already exist, so they are removed before the exception reaches the
                // outer catch, which reports it.
                deleteSplitFiles(slices);
                throw decodeException;
            }
            int width = imageDecoded.getWidth(), height = imageDecoded.getHeight();

            requestUploadToServer(extension, slices.size(), width, height, context, new AlanCall.OnAlanCallCompletion() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (AlanCall.HasStatusSuccess(response)) {

                            final DatabaseProvider database = DatabaseProvider.getInstance(context);
                            // Every slice carries the whole file size, so the first one supplies
                            // it for the stored request.
                            final UploadRequest request = database.newUploadRequest(response.getJSONObject("upload_request"), slices.get(0).getFileTotalSize());
                            int i = 0;
                            for (FileSliceInfo slice : slices) {
                                // One row per slice, indexed 0, 1, 2 in slice order, with its
                                // absolute path and size. These rows are the queue the chunk loop
                                // drains.
                                database.insertChunk(request.id, i, slice.getPath().toAbsolutePath().toString(), slice.getSize(), slice.getPercentage());
                                i++;
                            }
                            // These counters are shared, so they must be reset before the first
                            // chunk goes out or progress would carry over from an earlier file.
                            totalFileSizeUploadedConfirmed = 0;
                            currentFileTotalSize = request.size;
                            uploadAttempt = 0;

                            uploadChunksRecursiveAsync(request.id, context, new OnChunkUploadCompletion() {
                                @Override
                                public void onDoneBefore() {
                                    OnChunkUploadCompletion.super.onDoneBefore();
                                    // Runs before every terminal outcome of the chunk loop, so the
                                    // rows and files are gone whether the upload succeeded or
                                    // failed.
                                    database.deleteRequest(request.id); //-- clear the request and its chunks on the database
                                    deleteSplitFiles(slices); //-- clear all chunk files on the file system
                                    if (completion != null) completion.onDoneBefore();
                                }

                                @Override
                                public void onCompleted(Media media) {
                                    if (completion != null) completion.onSuccess(media);
                                }

                                @Override
                                public void onIncomplete(String message) {
                                    if (completion != null) completion.onError(message);
                                }

                                @Override
                                public void onFailed(String errorMessage) {
                                    if (completion != null) completion.onError(errorMessage);
                                }
                            }, new MultipartRequest.MultipartProgressListener() {
                                @Override
                                public void transferred(long chunkTransferred, long chunkLength, float chunkPercentage) {
                                    // chunkPercentage is used as a fraction of the current
                                    // chunk. For a 4 MiB file with 2 MiB confirmed and a 1 MiB
                                    // chunk at 0.5, the total is 2.5 MiB, which reports 0.625.
                                    long currentTransferredFileSize = (long) (currentChunkSize * chunkPercentage);
                                    long totalTransferredFileSize = totalFileSizeUploadedConfirmed + currentTransferredFileSize;
                                    // The denominator is request.size, which came from the slices'
                                    // file size, so a fully confirmed upload reports 1.0.
                                    float fileUploadPercentage = (float) (totalTransferredFileSize) / (float) (currentFileTotalSize);
                                    if (progressListener != null) progressListener.transferred(totalTransferredFileSize, currentFileTotalSize, fileUploadPercentage);
                                }
                            });

                         } else {
                            // The server refused the request. No chunk rows were created, so only
                            // the files need removing.
                            deleteSplitFiles(slices); //-- clear all chunk files on the file system
                            if (completion != null) completion.onDoneBefore();
                            if (completion != null) completion.onError(response.getString("message"));
                        }

                    } catch (JSONException jsonException) {
                        // A response without the expected keys is reported as an error with the
                        // exception's message, after the parts are deleted.
                        jsonException.printStackTrace();
                        deleteSplitFiles(slices);
                        if (completion != null) completion.onDoneBefore();
                        if (completion != null) completion.onError(jsonException.getMessage());
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    // The request call itself failed, so the parts are dropped and the error is
                    // passed on.
                    deleteSplitFiles(slices);
                    if (completion != null) completion.onDoneBefore();
                    if (completion != null) completion.onError(errorMessage);
                }
            });

        } catch (IOException ioException) {
            // Reached when splitting or decoding fails. After a decode failure the parts were
            // already deleted.
            ioException.printStackTrace();
            if (completion != null) completion.onDoneBefore();
            if (completion != null) completion.onError(ioException.getMessage());
        }
    }

    /**
     * Same flow as the image upload, except that width and height come from the caller instead of
     * being decoded from the file.
     */
    public void startChunkUploadForVideo(final Uri fileUri, int width, int height, final Context context, final OnMediaUploadCompletion completion, final MultipartRequest.MultipartProgressListener progressListener) {
        try {

            final String path = fileUri.getPath();
            // A video is split into the same 1 MiB parts. A long video therefore produces many
            // chunk rows, each sent as a separate request.
            final List<FileSliceInfo> slices = splitFile(path, CHUNK_SIZE_MB, context);
            final String extension = MimeTypeMap.getFileExtensionFromUrl(path);

            requestUploadToServer(extension, slices.size(), width, height, context, new AlanCall.OnAlanCallCompletion() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (AlanCall.HasStatusSuccess(response)) {

                            final DatabaseProvider database = DatabaseProvider.getInstance(context);
                            final UploadRequest request = database.newUploadRequest(response.getJSONObject("upload_request"), slices.get(0).getFileTotalSize());
                            int i = 0;
                            for (FileSliceInfo slice : slices) {
                                database.insertChunk(request.id, i, slice.getPath().toAbsolutePath().toString(), slice.getSize(), slice.getPercentage());
                                i++;
                            }
                            totalFileSizeUploadedConfirmed = 0;
                            currentFileTotalSize = request.size;
                            uploadAttempt = 0;

                            uploadChunksRecursiveAsync(request.id, context, new OnChunkUploadCompletion() {
                                @Override
                                public void onDoneBefore() {
                                    OnChunkUploadCompletion.super.onDoneBefore();
                                    database.deleteRequest(request.id); //-- clear the request and its chunks on the database
                                    deleteSplitFiles(slices); //-- clear all chunk files on the file system
                                    if (completion != null) completion.onDoneBefore();
                                }

                                @Override
                                public void onCompleted(Media media) {
                                    if (completion != null) completion.onSuccess(media);
                                }

                                @Override
                                public void onIncomplete(String message) {
                                    if (completion != null) completion.onError(message);
                                }

                                @Override
                                public void onFailed(String errorMessage) {
                                    if (completion != null) completion.onError(errorMessage);
                                }
                            }, new MultipartRequest.MultipartProgressListener() {
                                @Override
                                public void transferred(long chunkTransferred, long chunkLength, float chunkPercentage) {
                                    long currentTransferredFileSize = (long) (currentChunkSize * chunkPercentage);
                                    long totalTransferredFileSize = totalFileSizeUploadedConfirmed + currentTransferredFileSize;
                                    float fileUploadPercentage = (float) (totalTransferredFileSize) / (float) (currentFileTotalSize);
                                    if (progressListener != null)
                                        progressListener.transferred(totalTransferredFileSize, currentFileTotalSize, fileUploadPercentage);
                                }
                            });

                        } else {
                            deleteSplitFiles(slices); //-- clear all chunk files on the file system
                            if (completion != null) completion.onDoneBefore();
                            if (completion != null) completion.onError(response.getString("message"));
                        }

                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                        deleteSplitFiles(slices);
                        if (completion != null) completion.onDoneBefore();
                        if (completion != null) completion.onError(jsonException.getMessage());
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    deleteSplitFiles(slices);
                    if (completion != null) completion.onDoneBefore();
                    if (completion != null) completion.onError(errorMessage);
                }
            });

        } catch (IOException ioException) {
            ioException.printStackTrace();
            if (completion != null) completion.onDoneBefore();
            if (completion != null) completion.onError(ioException.getMessage());
        }
    }

    /**
     * Progress state for the file being uploaded: its total size, the bytes of chunks the server
     * has confirmed, and the size of the chunk now in flight.
     */
    long currentFileTotalSize;
    long totalFileSizeUploadedConfirmed;
    long currentChunkSize;

    private double totalPercentage(int numberOfChunks, int chunk_index, int chunkPercentage) {
        return computePercentage(numberOfChunks, chunk_index, chunkPercentage);
    }

    /**
     * Reads the remaining chunk rows on each call and posts the first one returned. A row is
     * removed only after the server confirms it, so a retry resends the same chunk and a success
     * moves on to the next.
     */
    private void uploadChunksRecursiveAsync(int upload_request_id, Context context, OnChunkUploadCompletion completion, MultipartRequest.MultipartProgressListener progressListener) {

        DatabaseProvider database = DatabaseProvider.getInstance(context);
        List<Chunk> chunks = database.getChunks(upload_request_id);

        // An empty list, either at the start or after every row was confirmed without a merge
        // status, ends as incomplete.
        if (chunks.size() > 0) {
            final Chunk currChunk = chunks.get(0);
            // Set before posting so that the progress listener scales the fraction by this chunk's
            // bytes.
            currentChunkSize = currChunk.size;
            postChunk(currChunk, context, new AlanCall.OnAlanCallCompletion() {
                @Override
                public void onSuccess(JSONObject response) {
                    handleUploadStatus(response, new UploadChunkResult() {
                        @Override
                        public void onFatalError(String errorMessage) {
                            if (completion != null) {
                                completion.onDoneBefore();
                                completion.onFailed("Upload failed!\n(" + errorMessage + ")");
                            }
                        }
                        @Override
                        public void onUploadFailedTryAgain() {
                            // With the limit of 8, the check passes for attempt values 0 through
                            // 8. That allows nine retries in total, shared between rejected chunks
                            // and call errors.
                            if (uploadAttempt <= ATTEMPTS_LIMIT) {
                                uploadAttempt++;
                                uploadChunksRecursiveAsync(upload_request_id, context, completion, progressListener);
                            } else if (completion != null) {
                                completion.onDoneBefore();
                                completion.onIncomplete("Upload ended incomplete! Please try again.");
                            }
                        }
                        @Override
                        public void onUploadSuccessSendMoreChunks(int upload_request_id, int uploaded_chunk_index) {
                            // Adds the confirmed chunk to the running total before moving on, so
                            // the next chunk's progress starts from there.
                            totalFileSizeUploadedConfirmed += currentChunkSize;
                            // Deletes the row by the ids the server echoed back, which removes the
                            // chunk just sent from the queue.
                            database.deleteChunk(upload_request_id, uploaded_chunk_index);
                            uploadChunksRecursiveAsync(upload_request_id, context, completion, progressListener);
                        }
                        @Override
                        public void onUploadSuccessMergeCompleted(Media media) {
                            if (completion != null) {
                                completion.onDoneBefore();
                                completion.onCompleted(media);
                            }
                        }
                    });
                }
                @Override
                public void onError(String errorMessage) {
                    // A failed call counts against the same attempt budget as a rejected chunk.
                    if (uploadAttempt <= ATTEMPTS_LIMIT) {
                        uploadAttempt++;
                        uploadChunksRecursiveAsync(upload_request_id, context, completion, progressListener);
                    } else if (completion != null) {
                        completion.onDoneBefore();
                        completion.onIncomplete("Upload ended incomplete! Please try again.");
                    }
                }
            }, progressListener);
        } else {
            if (completion != null) {
                completion.onDoneBefore();
                completion.onIncomplete("Upload ended incomplete! Please try again.");
            }
        }
    }

    /**
     * Asks the server to open an upload request. Every value is sent as a string form parameter,
     * including the part count and the media dimensions.
     */
    private void requestUploadToServer(String file_extension, int number_of_chunks,
                                      int media_width, int media_height, Context context, AlanCall.OnAlanCallCompletion completed) {

        Map<String, String> params = new HashMap<>();
        params.put("file_extension", file_extension);
        params.put("number_of_chunks", String.valueOf(number_of_chunks));
        params.put("media_width", String.valueOf(media_width));
        params.put("media_height", String.valueOf(media_height));
        // sender_id is sent only when an account is present. Otherwise the key is left out
        // entirely.
        if (AccountManager.hasUser(context)) params.put("sender_id", AccountManager.userID(context));

        String url = "https://uploads.example/v2/uploader.php?f=request_file_upload";
        AlanCall.post(url, params, context, completed);
    }

    /**
     * Sends one chunk as a Base64 text field. A full 1 MiB chunk becomes 4 * ceil(1048576 / 3) =
     * 1398104 characters.
     */
    public void postChunk(String base64EncodedString, String chunk_index, String upload_request_id, final Context context, final AlanCall.OnAlanCallCompletion completed, final MultipartRequest.MultipartProgressListener progressListener) {

        Map<String, String> params = new HashMap<>();
        params.put("chunk_index", chunk_index);
        params.put("upload_request_id", upload_request_id);
        params.put("base64EncodedString", base64EncodedString);

        String url = "https://uploads.example/v2/uploader.php?f=upload_chunk";
        // The application context is passed on instead of the given one.
        AlanCall.postWithProgress(url, params, context.getApplicationContext(), completed, progressListener);
    }

    public void postChunk(Chunk chunk, final Context context, final AlanCall.OnAlanCallCompletion completed, final MultipartRequest.MultipartProgressListener progressListener) {
        // Reads the whole part file into memory. A read failure throws IllegalStateException
        // straight to the caller rather than reaching the callback.
        String base64EncodedString = encodeFileToBase64(new File(chunk.path));
        postChunk(base64EncodedString, String.valueOf(chunk.chunk_index), String.valueOf(chunk.upload_request_id), context,  completed, progressListener);
    }

    /**
     * Maps the response's integer status onto one UploadChunkResult branch, and calls exactly one
     * of them.
     */
    private static void handleUploadStatus(JSONObject response, UploadChunkResult resultHandler) {

        try {

            int status = response.getInt("status");
            switch (status) {

                case 0: { // -- Fatal error, the server sent a message
                    resultHandler.onFatalError(response.getString("message"));
                    break;
                }

                // Java requires distinct case labels, so these APIResponse constants cannot equal
                // 0 or 300.
                case APIResponse.FAILED: { // -- the chunk was not accepted, must try to upload it again
                    resultHandler.onUploadFailedTryAgain();
                    break;
                }

                case APIResponse.SUCCESS: { // -- success, the chunk got uploaded, send the next chunk
                    // The echoed upload_request_id and chunk_index select the row that will be
                    // deleted.
                    resultHandler.onUploadSuccessSendMoreChunks(response.getInt("upload_request_id"), response.getInt("chunk_index"));
                    break;
                }

                case 300: { // -- success, all chunks were uploaded, the media was formed
                    // The server's media object becomes the final result of the whole file.
                    Media media = new Media(response.getJSONObject("media"));
                    resultHandler.onUploadSuccessMergeCompleted(media);
                    break;
                }

                // Any other value, including negative ones, is treated as fatal, not retried.
                default: { // -- unknown status code
                    resultHandler.onFatalError("Fatal error on upload result! (no status code)!");
                    break;
                }
            }

        } catch (JSONException jsonException) {
            // A missing status or key is also fatal, so malformed responses never trigger a retry.
            resultHandler.onFatalError(jsonException.getMessage());
        }

    }

    private double computePercentage(int numberOfChunks, int chunkIndex, int chunkPercentage) {
        double currPercentage = (numberOfChunks - chunkIndex) * 100 / (double) numberOfChunks;
        double perChunkPercentage = chunkPercentage / (double)numberOfChunks;
        double totalPercentage = currPercentage + perChunkPercentage;
        return totalPercentage;
    }

    ////-- Util static functions ----///

    private static final String suffix = ".splitPart";
    private static final String dir = "/tmp/";
    private static final int ATTEMPTS_LIMIT = 8;
    private static final int CHUNK_SIZE_MB = 1;

    /**
     * Cuts the file into consecutive parts of mBperSplit MiB, plus a smaller last part for any
     * remainder. Parts are returned in file order, with their index, size and the whole-file size.
     */
    public static List<FileSliceInfo>
    splitFile(final String filePathString, final int mBperSplit, Context context) throws IOException {

        // Zero would make the modulo and division below fail, and negative sizes make no sense, so
        // both are rejected.
        if (mBperSplit <= 0) {
            throw new IllegalArgumentException("mBperSplit must be more than zero");
        }

        Log.i("PATH", Paths.get(filePathString).toString());
        final List<FileSliceInfo> currentFiles = new ArrayList<>();
        // Files.size throws IOException for a missing file, and that propagates to the caller's
        // catch.
        final long fileSize = Files.size(Paths.get(filePathString));
        // Size in MiB. With 1 MiB parts, a 2.5 MiB file gives fullPartCount = 2 and residue = 0.5
        // MiB, so there are three parts, the last starting at offset 2 MiB. An exact multiple gives
        // no residue part, and an empty file gives no parts.
        final long chunkSize = mBperSplit * 1024L * 1024L;
        int partCounter = 0;
        final long residue = fileSize % chunkSize;
        final long fullPartCount = fileSize/chunkSize;

        // try-with-resources closes the source channel and file even when writing a part throws.
        try (RandomAccessFile sourceFile = new RandomAccessFile(filePathString, "r");
             FileChannel sourceChannel = sourceFile.getChannel()) {

            for (partCounter = 0; partCounter < fullPartCount; partCounter++) {

                // chunkSize is a long, so the offset is computed as a long and does not overflow
                // int for large files.
                Path part = writePartToFile(chunkSize, partCounter * chunkSize, sourceChannel, context);
                currentFiles.add(new FileSliceInfo(part, partCounter, (float) fileSize / chunkSize, chunkSize, fileSize));
            }

            // creating a path for the residue if it is more than 0
            if (residue > 0) {
                // After the loop, partCounter equals fullPartCount, so the residue takes the next
                // index and starts right after the last full part.
                Path part = writePartToFile(residue, partCounter * chunkSize, sourceChannel, context);
                currentFiles.add(new FileSliceInfo(part, partCounter, (float) fileSize / residue, residue, fileSize));
            }
        }

        return currentFiles;
    }

    /**
     * Deletes each part file and ignores errors one by one, so a file that is already gone does
     * not stop the others. Calling it twice on the same list is therefore harmless.
     */
    public static void deleteSplitFiles(List<FileSliceInfo> pathList) {

        for (FileSliceInfo item : pathList) {
            try {
                Files.delete(item.getPath());
            } catch (IOException ignore) {

            }
        }
    }

    private static String encodeFileToBase64(Path path) {
        try {
            final byte[] bytes = Files.readAllBytes(path);
            return Base64.getEncoder().encodeToString(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("could not read path " + path, e);
        }
    }

    /**
     * Used by postChunk. The whole file is read into a byte array before encoding, so memory use
     * grows with the chunk size.
     */
    private static String encodeFileToBase64(File fl) {
        try {
            final byte[] bytes = Files.readAllBytes(fl.toPath());
            return Base64.getEncoder().encodeToString(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("could not read file " + fl, e);
        }
    }

    /**
     * Copies byteSize bytes from the given offset into a new cache file with a random UUID name,
     * and returns that file's path.
     */
    private static Path writePartToFile(long byteSize, long position, FileChannel sourceChannel, Context context) throws IOException {

        final Path path = Paths.get(context.getCacheDir().getAbsolutePath(), UUID.randomUUID() + suffix);
        try (RandomAccessFile toFile = new RandomAccessFile(path.toFile(), "rw");
             FileChannel toChannel = toFile.getChannel()) {

            // transferFrom reads from the source channel's current position, so the position must
            // be set for each part because every part shares one source channel.
            sourceChannel.position(position);
            // the source channel transfers to the destination channel and writes it to the file
            toChannel.transferFrom(sourceChannel, 0, byteSize);
        }
        return path;
    }



}

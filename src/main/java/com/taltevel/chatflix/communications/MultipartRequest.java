/*
 * Decorates a RequestBody so that writing it reports progress. contentType and contentLength pass
 * straight through to the wrapped body. writeTo sends the wrapped body through a counting sink,
 * and each counted write posts the running total to the listener on the main thread.
 * AlanCall.postWithProgress wraps its multipart body in it.
 */
package com.taltevel.chatflix.communications;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and reports, on the main thread, the bytes written so far.
 */
public class MultipartRequest extends RequestBody {

    public interface MultipartProgressListener {
        void transferred(long transferred, long totalSize, float progress);
    }

    private final RequestBody body;
    private final MultipartProgressListener listener;
    /**
     * Each step is posted as its own message on the main looper, so the listener sees the totals
     * in the order they were written.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MultipartRequest(RequestBody body, MultipartProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Example: a single 20000-byte write is split into steps of 8192, 8192 and 3616 bytes.
        // These report 8192, 16384 and 20000 of 20000, the last with progress 1.0.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            long sent = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // In steps of one segment, so a large field reports its way through.
                while (byteCount > 0) {
                    long step = Math.min(byteCount, 8192);
                    super.write(source, step);
                    byteCount -= step;
                    sent += step;
                    final long done = sent;
                    if (listener != null) mainHandler.post(() -> listener.transferred(done, total, (float) done / total));
                }
            }
        });
        // counting buffers its input, so the flush is needed to push the last bytes through the
        // counter into sink before writeTo returns.
        body.writeTo(counting);
        counting.flush();
    }
}

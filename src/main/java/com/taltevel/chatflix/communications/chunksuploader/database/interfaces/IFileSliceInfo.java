/*
 * Read-only view of one file slice: its path, index, progress percentage, own size and whole-file
 * size.
 */
package com.taltevel.chatflix.communications.chunksuploader.database.interfaces;

import java.nio.file.Path;

public interface IFileSliceInfo {
    public Path getPath();
    public int getIndex();
    public float getPercentage();
    public long getSize();
    public long getFileTotalSize();
}

/*
 * Holds one slice of a file: its path, position, progress percentage, own size and the size of the
 * whole file, read through the IFileSliceInfo getters. Every field is final and set once in the
 * constructor, and there are no setters.
 */
package com.taltevel.chatflix.communications.chunksuploader.database.entities;

import com.taltevel.chatflix.communications.chunksuploader.database.interfaces.IFileSliceInfo;

import java.nio.file.Path;

public class FileSliceInfo implements IFileSliceInfo {

    private final Path path;
    private final int index;
    /**
     * Stored as passed in, not derived from size and fileTotalSize, so nothing here keeps the
     * three values consistent.
     */
    private final float percentage;
    private final long size;
    private final long fileTotalSize;
    public FileSliceInfo(Path path,
                         int index,
                         float percentage,
                         long size,
                         long fileTotalSize) {
        this.path = path;
        this.index = index;
        this.percentage = percentage;
        this.size = size;
        this.fileTotalSize = fileTotalSize;
    }

    @Override
    public Path getPath() {
        return this.path;
    }

    @Override
    public int getIndex() {
        return this.index;
    }

    @Override
    public float getPercentage() {
        return this.percentage;
    }

    @Override
    public long getSize() {
        return this.size;
    }

    @Override
    public long getFileTotalSize() {
        return this.fileTotalSize;
    }
}

package com.taltevel.chatflix.communications;

/**
 * The reply type of AlanInterfaceFileUpload's call; none of its members is read.
 */
public class UploadResponse {
}

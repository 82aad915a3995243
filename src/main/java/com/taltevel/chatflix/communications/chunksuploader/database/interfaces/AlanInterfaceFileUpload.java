/*
 * Retrofit service with one multipart POST to upload-test.php that sends a file part plus name and
 * filename text parts and parses the reply as UploadResponse.
 */
package com.taltevel.chatflix.communications.chunksuploader.database.interfaces;

import com.taltevel.chatflix.communications.UploadResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface AlanInterfaceFileUpload {
    @Multipart
    @POST("upload-test.php")
    Call<UploadResponse> UploadFileTest(@Part MultipartBody.Part file,
                                        @Part("name") RequestBody name,
                                        @Part("filename") RequestBody filename);
}

/*
 * Upload outcome states plus one shared OkHttp client tuned for long transfers.
 */
package com.dorderio.app.utilities;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public enum FileUpload {

    COMPLETED, FAILED, CANCELED;

    private static final OkHttpClient HTTP_CLIENT;

    static {
        // Derived from the shared client, with 30 second connects, 30 minute reads and writes, and
        // an overall call limit of one hour.
        HTTP_CLIENT = UtilsKt.httpClient.newBuilder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.MINUTES)
                .readTimeout(30L, TimeUnit.MINUTES)
                .callTimeout(1L, TimeUnit.HOURS)
                .build();
    }

    public static final OkHttpClient getHttpClient() {
        return HTTP_CLIENT;
    }

}

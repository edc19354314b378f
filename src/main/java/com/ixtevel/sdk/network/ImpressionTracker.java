/*
 * Posts an impression record as JSON to a fixed endpoint and only logs what happens.
 * sendImpression serializes the ImpressionRequest with Gson and builds an OkHttp POST, setting the
 * User-Agent header when one is given. It then enqueues the request, so the method returns at
 * once. The callback runs on an OkHttp worker thread and logs success, an HTTP failure or a
 * network failure, together with the elapsed time. Nothing is returned or retried, so callers
 * never learn the outcome.
 */
package com.ixtevel.sdk.network;

import com.ixtevel.sdk.logging.Logger;
import com.ixtevel.sdk.model.ImpressionRequest;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ImpressionTracker {

    /**
     * Builds a new client on every send, with 60-second connect, write and read timeouts; nothing
     * is kept between impressions.
     */
    private static OkHttpClient createHttpClient() {
        // 60 second timeouts
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public static void sendImpression(ImpressionRequest request, String userAgent) {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

        final OkHttpClient client = createHttpClient();
        String body = new Gson().toJson(request);
        RequestBody requestBody = RequestBody.create(mediaType, body);
        Request.Builder builder = new Request.Builder().url("https://video.adgaterewards.com/apiv1/av/impression?os=android").post(requestBody);

        Logger.logDebug("Requesting POST https://video.adgaterewards.com/apiv1/av/impression?os=android");
        Logger.logDebug("With body " + new Gson().toJson(request));


        // When userAgent is null, no header is added and OkHttp's default User-Agent is used.
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }

        Request req = builder.build();
        // Taken just before enqueue so both callbacks can log the duration; for example, a start
        // of 1000 and a finish at 1350 logs 350 ms.
        final long startTime = System.currentTimeMillis();



        // enqueue runs the call on OkHttp's dispatcher threads, so both callbacks run off the
        // caller's thread and after sendImpression has returned.
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Logger.logWarning(e.getMessage());
                Logger.logWarning("Unable to send an impression");
                Logger.logDebug("Request finished in " + (System.currentTimeMillis() - startTime) + " ms");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();


                // Any 2xx code counts as success; for example, 204 succeeds, while 301 or 404 take
                // the warning branch.
                if (200 <= code && code < 300) {
                    Logger.logDebug("Impression was sent successfully");
                    Logger.logDebug("Response code: " + code);
                    // string() reads the whole body into memory and consumes it, so a response
                    // body can be read only once.
                    String responseBody = response.body().string();
                    Logger.logDebug("Response body: " + responseBody);
                }
                else {
                    Logger.logWarning("Unable to send an impression");
                    // body is the same JSON string that was posted, captured from the enclosing
                    // method.
                    Logger.logWarning("Request body: " + body);
                    Logger.logWarning("Response code: " + code);
                    Logger.logWarning("Response body: " + response.body().string());
                }
                Logger.logDebug("Request finished in " + (System.currentTimeMillis() - startTime) + " ms");
            }
        });
    }
}

package com.privinex.sdk.rest;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.privinex.sdk.rest.callback.ResponseCallback;
import com.privinex.sdk.rest.model.Transaction;
import com.privinex.sdk.rest.request.SupportRequest;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The client of the offer history API. The host app sets BASE_URL, API_KEY, API_SECRET and
 * USER_ID. Each call goes to BASE_URL/users/{userId}/..., with the key and secret as HTTP basic
 * credentials, and its callback runs on the main thread.
 */
public class ApiClient {
    public static String BASE_URL;
    public static String API_KEY;
    public static String API_SECRET;
    public static String USER_ID;

    private static ApiClient client;

    /**
     * The answer chosen in the pre-tax income survey step, -1 until a choice is made.
     */
    public int preTaxIndex = -1;

    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();

    public static synchronized ApiClient getClient() {
        if (client == null) {
            client = new ApiClient();
        }
        return client;
    }

    public static ApiClient getInstance() {
        return getClient();
    }

    /**
     * Hands the user's transactions to onSuccess as a List of Transaction.
     */
    public void fetchTransactions(String apiKey, String apiSecret, String userId, ResponseCallback callback) {
        send(new Request.Builder().url(userUrl(userId, "transactions")), apiKey, apiSecret,
                new TypeToken<List<Transaction>>() {}.getType(), callback);
    }

    /**
     * Posts the request as JSON; onSuccess gets the status code, 201 when the request was created.
     */
    public void submitSupport(SupportRequest request, String apiKey, String apiSecret, String userId, ResponseCallback callback) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), gson.toJson(request));
        send(new Request.Builder().url(userUrl(userId, "support")).post(body), apiKey, apiSecret, null, callback);
    }

    private HttpUrl userUrl(String userId, String path) {
        return HttpUrl.get(BASE_URL).newBuilder().addPathSegment("users").addPathSegment(userId)
                .addPathSegment(path).build();
    }

    /**
     * A 2xx answer goes to onSuccess with its body parsed as type (or the text, when type is
     * null); any other answer, a body that does not parse, or no answer goes to onFailure.
     */
    private void send(Request.Builder builder, String apiKey, String apiSecret, final Type type, final ResponseCallback callback) {
        Request request = builder.header("Authorization", Credentials.basic(apiKey, apiSecret)).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, false, 0, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                try {
                    boolean ok = response.isSuccessful();
                    deliver(callback, ok, response.code(), ok && type != null ? gson.fromJson(text, type) : text);
                } catch (JsonParseException e) {
                    deliver(callback, false, response.code(), e);
                }
            }
        });
    }

    private void deliver(final ResponseCallback callback, final boolean success, final int code, final Object response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(code, response);
                } else {
                    callback.onFailure(code, response);
                }
            }
        });
    }
}

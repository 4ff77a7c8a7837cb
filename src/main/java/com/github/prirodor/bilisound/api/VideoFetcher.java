package com.github.prirodor.bilisound.api;

import com.github.prirodor.bilisound.model.VideoParseResult;
import com.github.prirodor.cappuccino.callback.Callback1;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the parser server for a video. Results reach the callback on OkHttp's thread.
 */
public final class VideoFetcher {
    /**
     * Used by the search screen alone, so that cancelRequests leaves the download queue's requests
     * alone.
     */
    private static final OkHttpClient searchClient = new OkHttpClient();
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Returns 0 while the request is under way, -1 while the service is suspended and -2 when no
     * parser server is known; the callback then gets nothing. Otherwise it gets a result whose
     * statusCode is 1, or null on any failure.
     */
    public static int fetchVideo(int aid, Callback1<VideoParseResult> callback) {
        return request(searchClient, aid, callback);
    }

    static int request(int aid, Callback1<VideoParseResult> callback) {
        return request(client, aid, callback);
    }

    private static int request(OkHttpClient httpClient, final int aid, final Callback1<VideoParseResult> callback) {
        RemoteConfig config = RemoteConfig.instance;
        if (config.serviceSuspended) return -1;
        if (config.getParserServers().length == 0) return -2;
        Request request = new Request.Builder().url(config.getParserServers()[0] + "/video?aid=" + aid).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) callback.onCallback(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    VideoParseResult result = response.isSuccessful() ? new VideoParseResult(response.body().string(), aid) : null;
                    callback.onCallback(result != null && result.statusCode == 1 ? result : null);
                } finally {
                    response.close();
                }
            }
        });
        return 0;
    }

    /**
     * Cancels the search requests under way; their callbacks are not called.
     */
    public static void cancelRequests() {
        searchClient.dispatcher().cancelAll();
    }
}

package com.github.prirodor.bilisound.api;

import android.content.Context;
import android.net.Uri;

import com.github.prirodor.bilisound3.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The service's settings from the remote-config server. Until it answers, the values come from
 * the app's own server settings.
 */
public final class RemoteConfig {
    public static RemoteConfig instance = null;

    public volatile boolean serviceSuspended = false;
    private volatile String[] clientFlags = new String[0];
    private volatile String[] parserServers;
    private volatile String[] trustedHosts;

    private RemoteConfig(Context context) {
        String parser = context.getString(R.string.server_parser);
        parserServers = new String[]{parser};
        trustedHosts = new String[]{Uri.parse(parser).getHost()};
    }

    /**
     * Sets instance at once and asks the server for its values.
     */
    public static void load(Context context) {
        instance = new RemoteConfig(context);
        Request request = new Request.Builder().url(context.getString(R.string.server_remote_config)).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) instance.apply(new JSONObject(response.body().string()));
                } catch (Exception ignored) {
                } finally {
                    response.close();
                }
            }
        });
    }

    private void apply(JSONObject json) throws Exception {
        clientFlags = toArray(json.getJSONArray("flags"));
        parserServers = toArray(json.getJSONArray("parser_servers"));
        trustedHosts = toArray(json.getJSONArray("trusted_hosts"));
        serviceSuspended = json.getBoolean("suspended");
    }

    private static String[] toArray(JSONArray array) throws Exception {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) values[i] = array.getString(i);
        return values;
    }

    public String[] getClientFlags() {
        return clientFlags;
    }

    public String[] getParserServers() {
        return parserServers;
    }

    public String[] getTrustedHosts() {
        return trustedHosts;
    }

    /**
     * True when the address is on one of the trusted hosts.
     */
    public static boolean isTrustedUrl(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && instance != null && Arrays.asList(instance.trustedHosts).contains(host);
    }
}

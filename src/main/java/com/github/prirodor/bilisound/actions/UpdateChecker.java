/*
 * Fetches version metadata from the update server named in resources and tells the user, through a
 * dialog, whether a newer build exists. checkForUpdate hands a callback to getLatestVersionInfo on
 * the shared instance; the OkHttp request runs asynchronously, parses the JSON reply into an
 * UpdateInfo and passes that object or null back. The callback compares the version code with the
 * installed one and picks a dialog. Download buttons open the reply's URLs through the application
 * context.
 */
package com.github.prirodor.bilisound.actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound3.R;
import com.github.prirodor.cappuccino.callback.Callback1;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class UpdateChecker {
    /**
     * One client per UpdateChecker; a new check cancels any earlier one still in flight on this
     * client.
     */
    private OkHttpClient client = new OkHttpClient();

    /**
     * Parsed form of one channel entry of the server reply; channel is 0 for the rel entry and 1
     * for the beta entry.
     */
    public static final class UpdateInfo {
        int channel;
        int versionCode;
        String versionName;
        String downloadUrl;
        String downloadUrlAux;
        String whatsNew;
    }

    /**
     * Shared instance for checkForUpdate; it stays null until assigned elsewhere, and a check
     * before that throws.
     */
    public static UpdateChecker instance = null;

    /**
     * Shows one dialog: a failure dialog (unless silent), a new-version dialog, or an up-to-date
     * dialog (unless silent). The callback runs on an OkHttp thread, so each dialog is posted to
     * the UI thread, and dropped there once the activity is finishing.
     */
    public static void checkForUpdate(final Activity activity, final boolean silent) {
        if (instance == null) throw new IllegalStateException("");
        instance.getLatestVersionInfo(new Callback1<UpdateInfo>() {
            @Override
            public final void onCallback(final UpdateInfo info) {
                // Null stands for every failure in getLatestVersionInfo: network error,
                // cancellation, non-2xx status, a JSON code other than 200, or a missing or
                // mistyped field. A silent check shows nothing for it.
                if (info == null) {
                    if (silent) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            if (activity.isFinishing()) return;
                            // With cancelable(false) and autoDismiss(false), back presses and
                            // outside taps do not close the dialog, and a button closes it only
                            // through its own dismiss() call.
                            new MaterialDialog.Builder(activity)
                                    .content(R.string.update_agent_failed)
                                    .cancelable(false)
                                    .autoDismiss(false)
                                    .positiveText(R.string.ui_close)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public final void onClick(MaterialDialog dialog, DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                } else {
                    // With a served version_code of 42 and 41 installed, the new-version dialog
                    // appears even on a silent check; with both at 41, the up-to-date branch below
                    // shows a dialog only when silent is false.
                    if (info.versionCode > DeviceUtils.getVersionCode()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                if (activity.isFinishing()) return;
                                // The message is the formatted found-version string, followed,
                                // when whats_new is non-empty, by a newline and the whats_new text
                                // run through Html.fromHtml; joining it to a String keeps only its
                                // plain text.
                                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity)
                                        .content(String.format(activity.getString(R.string.update_agent_found), info.versionName) + Html.fromHtml("".equals(info.whatsNew) ? "" : ("\n" + info.whatsNew)))
                                        .cancelable(false)
                                        .autoDismiss(false)
                                        .positiveText(R.string.ui_update)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public final void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                                browserIntent.setData(Uri.parse(info.downloadUrl));
                                                // NEW_TASK is required because the intent starts
                                                // from the application context, not from an
                                                // activity.
                                                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                App.getInstance().startActivity(browserIntent);
                                            }
                                        })
                                        .negativeText(R.string.ui_ignore)
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public final void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        });
                                // The extra download button appears only when download_url_aux is
                                // a non-empty string.
                                if (!"".equals(info.downloadUrlAux)) {
                                    dialogBuilder.neutralText(R.string.ui_update_aux);
                                    dialogBuilder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public final void onClick(MaterialDialog dialog, DialogAction which) {
                                            dialog.dismiss();
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                            browserIntent.setData(Uri.parse(info.downloadUrlAux));
                                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            App.getInstance().startActivity(browserIntent);
                                        }
                                    });
                                }
                                dialogBuilder.show();
                            }
                        });
                    } else if (!silent) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                if (activity.isFinishing()) return;
                                new MaterialDialog.Builder(activity)
                                        .content(R.string.update_agent_latest)
                                        .cancelable(false)
                                        .autoDismiss(false)
                                        .positiveText(R.string.ui_close)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public final void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Requests the update document and reports exactly once through callback: a filled UpdateInfo
     * on success, null otherwise. The callback runs on an OkHttp worker thread, not the caller's.
     */
    private void getLatestVersionInfo(final Callback1<UpdateInfo> callback) {
        // Cancels every queued or running call of this client first; a cancelled earlier call ends
        // in onFailure and so reports null to its own callback.
        client.dispatcher().cancelAll();
        Request request = new Request.Builder()
                .url(App.getInstance().getString(R.string.server_update))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public final void onFailure(Call call, IOException exception) {
                callback.onCallback(null);
            }

            @Override
            public final void onResponse(Call call, Response response) {
                // Non-2xx status: the body is never read, and the response is closed here because
                // the finally below covers only the other branch.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onCallback(null);
                } else {
                    try {
                        // string() reads the whole body into memory and can be called only once
                        // per response.
                        String responseBody = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // The JSON code field is checked apart from the HTTP status; any value
                        // other than 200 is reported as a failure.
                        if (jsonObject.getInt("code") == 200) {
                            JSONObject jsonChannels = jsonObject.getJSONObject("channels");
                            JSONObject jsonRel = jsonChannels.getJSONObject("rel");
                            JSONObject jsonBeta = jsonChannels.getJSONObject("beta");


                            // Both rel and beta objects, each with all five keys read below, must
                            // be present with the right types; any missing one throws, and the
                            // catch turns that into null.
                            UpdateInfo infoRel = new UpdateInfo();
                            UpdateInfo infoBeta = new UpdateInfo();

                            infoRel.channel = 0;
                            infoRel.versionName = jsonRel.getString("version_name");
                            infoRel.versionCode = jsonRel.getInt("version_code");
                            infoRel.whatsNew = jsonRel.getString("whats_new");
                            infoRel.downloadUrl = jsonRel.getString("download_url");
                            infoRel.downloadUrlAux = jsonRel.getString("download_url_aux");

                            infoBeta.channel = 1;
                            infoBeta.versionName = jsonBeta.getString("version_name");
                            infoBeta.versionCode = jsonBeta.getInt("version_code");
                            infoBeta.whatsNew = jsonBeta.getString("whats_new");
                            infoBeta.downloadUrl = jsonBeta.getString("download_url");
                            infoBeta.downloadUrlAux = jsonBeta.getString("download_url_aux");

                            // The caller compares this beta entry's versionCode with the installed
                            // one.
                            callback.onCallback(infoBeta);
                        } else {
                            callback.onCallback(null);
                        }
                    } catch (Exception ignored) {
                        callback.onCallback(null);
                    } finally {
                        // Closes the response whether parsing succeeded, met a non-200 code or
                        // threw.
                        response.close();
                    }
                }
            }
        });
    }
}

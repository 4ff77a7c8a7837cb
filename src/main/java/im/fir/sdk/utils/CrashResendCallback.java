/*
 * Handles the server reply for one stored crash log, named by its file name, and on the accepted
 * outcomes starts a CrashResendRunnable for that file on a new thread with the given context.
 */
package im.fir.sdk.utils;

import android.content.Context;

import im.fir.sdk.callback.FIRResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class CrashResendCallback extends FIRResultCallback {
    final Context context;
    final String fileName;

    CrashResendCallback(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    public void onSuccess(String content) {
        try {
            JSONObject obj = new JSONObject(content);
            Logger.logInfo("send crash success" + content);
            // The reply counts as handled when status is ok or when errors reads request_id
            // repeated; other JSON replies start nothing, and unparsable content is only printed.
            if (obj.has("status") && obj.getString("status").equals("ok")) {
                new Thread(new CrashResendRunnable(context, fileName)).start();
            } else {
                if (obj.has("errors") && obj.getString("errors").equals("request_id repeated")) {
                    new Thread(new CrashResendRunnable(context, fileName)).start();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(String message, int statusCode) {
        // Failures with a status code up to 500 start the runnable as well; codes above 500 do
        // not.
        if (statusCode <= 500) {
            new Thread(new CrashResendRunnable(context, fileName)).start();
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void finish() {
    }
}

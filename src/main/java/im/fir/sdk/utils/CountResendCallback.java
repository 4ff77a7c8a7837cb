/*
 * Handles the server reply for one stored count report, named by its file name, and on the
 * accepted outcomes starts a CountResendRunnable for that file on a new thread, using the context
 * held by the CountReportTask.
 */
package im.fir.sdk.utils;

import im.fir.sdk.callback.FIRResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class CountResendCallback extends FIRResultCallback {
    final CountReportTask task;
    final String fileName;

    CountResendCallback(CountReportTask task, String fileName) {
        this.task = task;
        this.fileName = fileName;
    }

    @Override
    public void onSuccess(String content) {
        try {
            JSONObject obj = new JSONObject(content);
            Logger.logInfo("send crash success" + content);
            // A reply counts as handled when status is ok or when errors reads request_id
            // repeated; any other JSON reply starts nothing, and unparsable content is only
            // printed.
            if (obj.has("status") && obj.getString("status").equals("ok")) {
                new Thread(new CountResendRunnable(task.context, fileName)).start();
            } else {
                if (obj.has("errors") && obj.getString("errors").equals("request_id repeated")) {
                    new Thread(new CountResendRunnable(task.context, fileName)).start();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(String message, int statusCode) {
        // Failures with a status code up to 500 start the runnable too, while codes above 500 do
        // not.
        if (statusCode <= 500) {
            new Thread(new CountResendRunnable(task.context, fileName)).start();
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void finish() {
    }
}

/*
 * Runs in the background: it loads the saved count reports keyed by file name and queues each one
 * on DataClient.sendCount. Each send gets a callback carrying its key, so a file is removed only
 * after the server has accepted it.
 */
package im.fir.sdk.utils;

import android.content.Context;
import android.os.AsyncTask;

import im.fir.sdk.data.DataClient;

import org.apache.http.entity.StringEntity;

import java.util.Map;

/**
 * Sends every saved count report; each one's callback deletes it once the server holds it.
 */
final class CountReportTask extends AsyncTask<Object, Void, Void> {
    final Context context;

    CountReportTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Object... params) {
        for (Map.Entry<String, String> report : CrashReporter.loadCountLogs(context).entrySet()) {
            try {
                // If a report can't be turned into an entity, the error is logged and the loop
                // continues; that report's file stays for a later run.
                DataClient.sendCount(context, new StringEntity(report.getValue(), "UTF-8"),
                        new CountResendCallback(this, report.getKey()));
            } catch (Exception e) {
                Logger.logFirError(e.toString());
            }
        }
        return null;
    }
}

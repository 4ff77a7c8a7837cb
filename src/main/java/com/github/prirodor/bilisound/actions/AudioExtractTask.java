/*
 * Runs one download-and-extract job on its own thread. The constructor starts the thread, and
 * run() passes the DownloadSegment through downloadVideo(), which fetches a remote file with
 * Meteor (renewing an expired source first) or opens a local file. It then calls extractAudio(),
 * which runs an Avx worker, tags the resulting .m4a and may post a notification. Each stage writes
 * its status into the segment, saves it through VideoTaskStore and notifies the listener; failures
 * set flag 1, aborts and terminations set flag 2, and success sets status 4. abort() may run on
 * another thread, and it and every exit path call terminate(), which sets the volatile terminated
 * flag once, interrupts the worker and releases the segment from TaskQueue.
 */
package com.github.prirodor.bilisound.actions;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.github.prirodor.avx.Avx;
import com.github.prirodor.avx.AvxCompatHelper;
import com.github.prirodor.avx.AvxConstants;
import com.github.prirodor.avx.AvxException;
import com.github.prirodor.avx.AvxWorkerThread;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.api.ApiClient;
import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound.model.DownloadSegment;
import com.github.prirodor.bilisound3.R;
import com.github.prirodor.cappuccino.callback.Callback1;
import com.github.prirodor.cappuccino.logger.LoggerTag;
import com.github.prirodor.meteor.Meteor;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import okhttp3.OkHttpClient;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

@LoggerTag("")
public final class AudioExtractTask extends Thread {
    /**
     * The segment being processed; its status, flag, stateCode, url and log are changed in place
     * and persisted with VideoTaskStore.save after each stage.
     */
    private final DownloadSegment task;
    private OkHttpClient httpClient;
    /**
     * Assigned by extractAudio once the Avx job exists and null before that; terminate() uses it
     * to interrupt a running extraction.
     */
    private AvxWorkerThread worker;
    /**
     * Fixed at the start of run(); extractAudio writes and tags this file, and on success its path
     * becomes the segment's label.
     */
    private File outputFile;
    private boolean started = false; // if this task was started
    /**
     * Volatile because abort() sets it from another thread while run() and the polling loops read
     * it between steps.
     */
    private volatile boolean terminated = false; // if this task was terminated
    /**
     * 0 while Meteor is running, -1 after onError or onStop, -2 after onComplete; the polling loop
     * in downloadVideo waits for it to leave 0.
     */
    private int downloadResult = 0; // result reported by the Meteor callbacks
    /**
     * "_" is a sentinel meaning ApiClient.fetchCid has not answered yet; its callback replaces it
     * with the new URL or with null.
     */
    private String newSource = "_";
    /**
     * May be null; notifyListener checks for that.
     */
    private Listener listener;

    /**
     * Because start() is called here, the thread begins work as soon as create() returns, with the
     * fields above already assigned.
     */
    private AudioExtractTask(DownloadSegment task, Listener listener) {
        this.task = task;
        this.listener = listener;
        this.httpClient = new OkHttpClient();
        this.start();
    }

    @Override
    public final void run() {
        super.run();

        // generate paths
        String outFileName = task.cid + "-" + task.aid + "-" + task.page + ".m4a";
        // For cid 12, aid 34 and page 1 the output is 12-34-1.m4a in the output directory; the
        // intermediate download uses the same stem with .dl.
        outputFile = new File(DeviceUtils.getOutputDir(), outFileName);

        // preserve some important stuff
        int taskFlag = task.getFlag();
        // Read before the status is overwritten below, so the log records the state the segment
        // had when this run began.
        int taskStatus = task.getStatus();

        // clear the log
        task.clearLog();

        // preserve some information and note that we are good to go
        task.appendLog(DeviceUtils.getDeviceInfo());
        task.appendLog("initialized");
        task.appendLog("cid=" + task.cid + ", aid=" + task.aid + ", segId=" + task.page + ", src=" + task.url);
        task.appendLog("taskCode=" + task.flags + ", Status=" + taskStatus + ", Flag=" + taskFlag);
        task.appendLog("output=" + outputFile.getAbsolutePath());

        // mark the task as starting unless it has already finished
        if (taskStatus != 4) {
            // A segment already at status 4 keeps its status and flag; any other segment is marked
            // 3 and its flag is reset to 0, clearing an earlier failure or abort.
            task.setStatus(3);
            task.setFlag(0);
            VideoTaskStore.save(task);
            notifyListener();
        }

        // An abort during setup ends the run here, and the started guard makes any second pass
        // through this point return at once.
        if (terminated) return;
        if (!started) {
            started = true;
            task.appendLog("task started from now");
        } else {
            // do not do anything, I expect you to exit
            return;
        }

        // the first step is to download the file from the Internet network
        File downloadOutputFile;

        // Any CodedException gets flag 2 like an abort, whatever its code; any other exception, or
        // a null file below, gets flag 1.
        try {
            downloadOutputFile = downloadVideo();
        } catch (CodedException vte) {
            if (vte.code == -1) {
                task.appendLog("vte mark is EXCEPT_DL_TERMINATED");
                task.setFlag(2);
                VideoTaskStore.save(task);
                notifyListener();
                this.terminate();
                return;
            } else {
                task.appendLog("vte mark is not defined, " + vte.code);
                task.setFlag(2);
                VideoTaskStore.save(task);
                notifyListener();
                this.terminate();
                return;
            }
        } catch (Exception unknownEx) {
            task.appendLog("download: unexpected failure, " + unknownEx.getMessage());
            task.setFlag(1);
            VideoTaskStore.save(task);
            notifyListener();
            this.terminate();
            return;
        }

        if (terminated) return;
        if (downloadOutputFile == null) {
            task.appendLog("video file I/O error");
            task.setFlag(1);
            VideoTaskStore.save(task);
            notifyListener();
            this.terminate();
            return;
        }
        if (terminated) return;

        // extractAudio returns 0 or a negative Avx code, and it throws for tagging and I/O
        // problems; the catches below map those outcomes to the same flags.
        try {
            int extractRet = extractAudio(downloadOutputFile);
            if (extractRet < 0) {
                // An aborted extraction is a user abort, so it gets flag 2 instead of 1.
                if (extractRet == AvxConstants.AVX_EXTRACT_ABORTED) {
                    task.appendLog("extract: aborted by user");
                    task.setFlag(2);
                } else {
                    task.appendLog("extract: unexpected failure, got code " + extractRet);
                    task.setFlag(1);
                }
                VideoTaskStore.save(task);
                notifyListener();
                this.terminate();
                return;
            } else {
                task.appendLog("extract: got code 0, native lib will deal with it");
            }
        } catch (AvxException avxEx) {
            task.appendLog(avxEx.getExceptionMsg() + " (" + avxEx.getExceptionCode() + ")");
            if (avxEx.getExceptionCode() == AvxConstants.AVX_EXTRACT_ABORTED) {
                task.setFlag(2);
            } else {
                task.setFlag(1);
            }
            VideoTaskStore.save(task);
            notifyListener();
            // There is no return here, but terminate() leaves terminated true, so the check after
            // this try block stops run() before the success path.
            this.terminate();
        } catch (Exception unknownEx) {
            task.appendLog("extract: unexpected failure, " + unknownEx.getMessage());
            task.setFlag(1);
            VideoTaskStore.save(task);
            notifyListener();
            this.terminate();
            return;
        }

        if (terminated) return;

        // Reached only when no stage terminated. Status 4 also keeps a later run() from resetting
        // the segment to 3.
        task.label = outputFile.getAbsolutePath();
        task.appendLog("task finished, no more log should be printed, goodbye");
        task.setStatus(4);
        VideoTaskStore.save(task);
        notifyListener();
        this.terminate();
    }

    /**
     * Sets status 0 and returns the video file to extract, or null when there is no usable source.
     * A termination during the transfer is thrown as CodedException, and a Meteor error or stop is
     * thrown as a plain Exception.
     */
    private File downloadVideo() throws Exception {
        task.appendLog("preparing to download ...");
        task.setStatus(0);
        VideoTaskStore.save(task);
        notifyListener();

        if (task.url == null) return null;

        if (task.url.startsWith("http://") || task.url.startsWith("https://")) {
            task.appendLog("file will be downloaded from the Internet");
            // ensure required directories are ready
            DeviceUtils.prepareDirectories();

            // sources older than 60s are treated as expired
            if (System.currentTimeMillis() - task.startTime > 1000 * 60) {
                // then let me renew it for you
                int newSourceRetry = 0;
                // retry for four times if there are any issues
                while (!terminated) {
                    // The counter grows after each null answer, so at most four requests (counts 0
                    // to 3) are made before the next pass returns null.
                    if (newSourceRetry > 3) {
                        task.appendLog("no more tries dude!");
                        task.appendLog("cannot renew the source");
                        VideoTaskStore.save(task);
                        return null;
                    }
                    // Reset before each request so that a null answer from the previous round does
                    // not skip the wait below.
                    newSource = "_";
                    task.appendLog("source expired, request for a new one");
                    ApiClient.fetchCid(task.aid, task.page, new Callback1<String>() {
                        @Override
                        public void onCallback(String result) {
                            newSource = result;
                        }
                    });

                    // Polls every 100 ms until the callback stores any value other than the
                    // sentinel, null included.
                    while ("_".equals(newSource)) {
                        Thread.sleep(100);
                    }
                    task.appendLog("response received");
                    if (newSource != null) {
                        task.appendLog("new source applied");
                        task.url = newSource;
                        // Restarting startTime opens a new 60-second window, so a run within the
                        // next minute skips renewal.
                        task.startTime = System.currentTimeMillis();
                        break;
                    } else {
                        task.appendLog("null source, retry");
                    }
                    newSourceRetry++;
                }
            }

            String intermediateFileName = task.cid + "-" + task.aid + "-" + task.page + ".dl";
            File intermediateFile = new File(DeviceUtils.getTempDir(), intermediateFileName);

            // Eight workers fetch the file with up to three retries per block. The callbacks only
            // log and set downloadResult, and the polling loop after launch() acts on that value.
            Meteor mt = new Meteor.Builder().method(Meteor.RequestMethod.GET).remote(new URL(task.url)).local(intermediateFile).workerCount(8).maxBlockRetries(3).skipLeadingBytes(0).overrideRemote(true).callback(new Meteor.MeteorCallback() {
                @Override
                public void onUpdate(Meteor met, double percent) {
                    // For percent 0.456 this gives 45. The listener is called only when that whole
                    // number changes, so repeated updates with the same value are skipped.
                    int percentInt = (int) (percent * 100);
                    if (percentInt != task.stateCode) {
                        task.stateCode = percentInt;
                        notifyListener();
                    }
                }

                @Override
                public void onError(Meteor met, Exception ex) {
                    ex.printStackTrace();

                    // something terrible was catched
                    downloadResult = -1;

                    // record
                    task.appendLog("Meteor: " + ex.getMessage());
                    task.appendLog("Meteor: Cannot download file from " + met.getRemote().toString() + " @ " + met.toString());
                }

                @Override
                public void onComplete(Meteor met) {
                    // yay, completed
                    task.appendLog("Meteor: gracefully exited (task completed)");
                    downloadResult = -2;
                }

                @Override
                public void onStop(Meteor met) {
                    // the download was stopped
                    task.appendLog("Meteor: gracefully exited (task stopped)");
                    downloadResult = -1;
                }
            }).build();
            // reset before launch(), so a callback that fires at once keeps its result
            downloadResult = 0;
            mt.launch();

            // termination, a -1 (error) or a -2 (completed) will exit this loop
            while (true) {
                if (terminated) {
                    // mt.stop() usually leads to onStop, which sets -1; the terminated check
                    // below comes first, so a user termination is not reported as a failure.
                    mt.stop();
                    break;
                }
                if (downloadResult != 0) break;
                Thread.sleep(100);
            }

            if (terminated) throw new CodedException("download procedure terminated");

            // A -1 that is not due to termination means onError or an unrequested onStop; -2 falls
            // through as success.
            if (downloadResult == -1) throw new Exception("Download error");

            task.url = "file://" + intermediateFile.getAbsolutePath();
            task.appendLog("download procedure completed");
            VideoTaskStore.save(task);

            return intermediateFile;
        } else if (task.url.startsWith("file:///")) {
            task.appendLog("file will be loaded from local storage");
            // if it's a local file, we skip the download procedure

            URL localUrl = new URL(task.url);
            // The URL's path becomes the file path; a missing file or a directory yields null,
            // which run() reports as an I/O error with flag 1.
            File prepareFile = new File(localUrl.getPath());

            if (!prepareFile.exists()) {
                task.appendLog("cannot read video file");
                return null;
            }

            if (prepareFile.exists() && prepareFile.isDirectory()) {
                task.appendLog("cannot read video file");
                return null;
            }

            task.appendLog("skipping the download procedure ...");
            return prepareFile;
        }
        // Any other scheme, or a bare path, yields null and ends the task with flag 1.
        return null;
    }

    /**
     * Sets status 1 and runs the Avx extraction synchronously by joining its worker. It then tags
     * the .m4a, may delete the source video and post a notification, and returns 0 on success or a
     * negative code.
     */
    private int extractAudio(File videoFile) throws AvxException, IOException, InterruptedException, CannotReadException, CannotWriteException, ReadOnlyFileException, TagException, InvalidAudioFrameException {
        task.appendLog("preparing to extract ...");
        task.setStatus(1);
        VideoTaskStore.save(task);
        notifyListener();

        task.appendLog("see which cores are available ...");
        // The cores are only written to the log; this method does not use them to pick one.
        for (AvxCompatHelper.AvxCore core : AvxCompatHelper.getCompatibleCores(App.getInstance())) {
            task.appendLog("core available: " + core);
        }
        task.appendLog("these are all cores available.");

        // A null, missing or directory input returns -1 before any worker is created, so
        // terminate() has no worker to interrupt.
        if (videoFile == null) {
            task.appendLog("cannot read video file");
            return -1;
        }

        if (!videoFile.exists()) {
            task.appendLog("cannot read video file");
            return -1;
        }

        if (videoFile.exists() && videoFile.isDirectory()) {
            task.appendLog("cannot read video file");
            return -1;
        }

        task.appendLog("extract procedure started");

        // Only the processing code is handled; its data becomes the progress shown through
        // stateCode.
        worker = Avx.extractAudio(videoFile, outputFile, new AvxWorkerThread.AvxCallback() {
            @Override
            public void onCallback(int code, int data) {
                switch (code) {
                    case AvxConstants.AVX_EXTRACT_PROCESSING:
                        // notify state update
                        task.stateCode = data;
                        listener.onUpdate(task);
                        break;
                }
            }
        });
        // join() blocks run() until the worker ends, either normally or after terminate() calls
        // requestInterrupt from another thread.
        worker.start();
        worker.join(); // wait for the extraction to end

        // check if everything is fine
        int resultCode = worker.getCoreReturnCode();
        if (resultCode < 0) {
            AvxException exception = AvxException.create(resultCode);
            task.appendLog("unsuccessful :(");
            task.appendLog(exception.getExceptionMsg() + "(" + exception.getExceptionCode() + ")");
            // A negative core code is turned into an AvxException's code and returned; it is not
            // thrown. run() then treats any negative value as failure and AVX_EXTRACT_ABORTED as an
            // abort.
            return exception.getExceptionCode();
        } else if (resultCode == AvxConstants.AVX_EXTRACT_FINISHED) {
            // fix progress bar
            task.stateCode = resultCode;
            listener.onUpdate(task);
            task.appendLog("extraction finished :)");
        }

        // add some identifiable tags to the file we produced
        task.appendLog("performing tag injection ...");
        // Reads back the file the worker wrote and sets the encoder, album artist and title; for
        // aid 170001 the album artist is AV170001. commit() writes the tags into the file.
        AudioFile m4aFile = AudioFileIO.read(outputFile);
        Tag tag = m4aFile.getTag();
        tag.setField(FieldKey.ENCODER, DeviceUtils.getEncoderName());
        tag.setField(FieldKey.ALBUM_ARTIST, "AV" + task.aid);
        tag.setField(FieldKey.TITLE, task.title);
        m4aFile.commit();

        // housecleaning :D
        task.appendLog("cleaning up ...");
        // The source video is kept when the segment is selected or when this preference is false;
        // the preference defaults to true when unset.
        if (!task.selected && DeviceUtils.getPreferences().getBoolean("delete_video_after_extract", true)) {
            videoFile.delete();
        }

        // The notification opens the output with ACTION_VIEW through a FileProvider content URI
        // and grants read permission. The icon depends on whether the SDK level is at least 21.
        if (DeviceUtils.getPreferences().getBoolean("notify_on_completion", true)) {
            Intent clickIntent = new Intent();
            clickIntent.setAction(Intent.ACTION_VIEW);
            clickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            clickIntent.setDataAndType(FileProvider.getUriForFile(App.getInstance(), "com.github.prirodor.bilisound.FileProvider", outputFile), "audio/*");
            PendingIntent pendingIntent = PendingIntent.getActivity(App.getInstance(), 0, clickIntent, 0);
            App.showNotification(DeviceUtils.getSdkVersion() >= 21 ? R.drawable.vic_check_light : R.drawable.ic_check_white_24dp, App.getInstance().getString(R.string.task_x_finished, task.title + " " + task.page), App.getInstance().getString(R.string.task_completed), App.getInstance().getString(R.string.task_x_finished, task.title + " " + task.page), pendingIntent);
        }
        task.appendLog("extract procedure completed");
        return 0;
    }

    private void notifyListener() {
        if (listener != null) listener.onUpdate(task);
    }

    /**
     * Callable from any thread. It sets flag 2, saves and notifies; terminate() then sets
     * terminated, so run() stops at its next check and a running extraction is asked to interrupt.
     */
    public final void abort() {
        task.setFlag(2);
        task.appendLog("user requested an interruption");
        VideoTaskStore.save(task);
        notifyListener();
        this.terminate();
    }

    /**
     * The synchronized check-and-set lets only the first caller proceed, so repeated or concurrent
     * calls from abort() and from run()'s exit paths save and release the segment only once.
     */
    private void terminate() {
        synchronized (this) {
            if (terminated) return;
            terminated = true;
        }
        task.appendLog("saving current task ...");
        VideoTaskStore.save(task);
        task.appendLog("terminating ...");
        if (worker != null) {
            worker.requestInterrupt();
        }
        TaskQueue.release(task);
    }

    /**
     * Returns an instance whose thread is already running.
     */
    public static AudioExtractTask create(DownloadSegment task, Listener listener) {
        return new AudioExtractTask(task, listener);
    }

    /**
     * Receives the segment after each status, flag or progress change. Calls come from this task's
     * thread and, through abort(), from whichever thread calls abort().
     */
    public interface Listener {
        void onUpdate(DownloadSegment task);
    }
}

package com.github.prirodor.meteor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Meteor is the main class of Meteor Downloader. A configuration object, MtDlConfig, associated with a Meteor object
 * will be created accordingly.
 *
 * You can create a Meteor object via its inner static class, Builder.
 *
 * Use launch() method to fire up the downloading workers. The progress of the downloading task will be reported via
 * a MeteorCallback.
 */
public class Meteor {

    /**
     * Meteor Callback
     */
    public interface MeteorCallback {
        /**
         * Fired when an error occurred.
         *
         * @param tracker a reference to the associated Meteor.
         * @param e       the Exception occurred.
         */
        void onError(Meteor tracker, Exception e);

        /**
         * Fired when the tracker is stopped.
         *
         * @param tracker a reference to the associated Meteor.
         */
        void onStop(Meteor tracker);

        /**
         * Fired when the tracker has completed its progress.
         *
         * @param tracker a reference to the associated Meteor.
         */
        void onComplete(Meteor tracker);

        /**
         * Fired when the progress has been updated.
         *
         * @param tracker  a reference to the associated Meteor.
         * @param progress the completing progress calculated from the total size and downloaded size.
         */
        void onUpdate(Meteor tracker, double progress);
    }

    public enum RequestMethod {
        GET, POST
    }

    private static int DEFAULT_MAX_BLOCK_RETRIES = 5;
    private static int DEFAULT_WORKERS = 2;

    protected class Worker extends Thread {
        private volatile boolean terminateFlag = false;

        protected Worker(int workerId) {
            this.workerId = workerId;
        }

        // block index assigned to this worker
        private int blockIndex = -1;

        public void terminate() {
            this.terminateFlag = true;
        }

        // Worker ID
        private int workerId;

        @Override
        public void run() {
            super.run();
            while (!terminateFlag) {
                // The queue is read and popped under blockTrackerLock, so no two workers take the
                // same block index. The worker exits once the queue is empty.
                blockTrackerLock.lock();
                if (availableBlocks.isEmpty()) {
                    blockTrackerLock.unlock();
                    break;
                } else {
                    blockIndex = availableBlocks.removeFirst();
                }
                blockTrackerLock.unlock();
                try {
                    // A block whose downloaded count equals its length is complete. It is only
                    // marked completed here and never requested again, which lets resumed tasks
                    // re-queue every block.
                    if (meteorConfig.getBlocks().get(blockIndex)[1] != meteorConfig.getBlocks().get(blockIndex)[2]) {
                        // opening connection
                        HttpURLConnection conn = (HttpURLConnection) meteorConfig.getRemote().openConnection();
                        conn.setRequestMethod(getRequestMethod() == RequestMethod.POST ? "POST" : "GET");
                        conn.setRequestProperty("Accept", "*/*");
                        conn.setRequestProperty("User-Agent", "Mozilla/4.0");
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        for (String key : meteorConfig.getRequestHeaders().keySet()) {
                            conn.setRequestProperty(key, meteorConfig.getRequestHeaders().get(key));
                        }
                        // Each block is {start, length, bytes already downloaded}. The request
                        // resumes after the downloaded part and ends at the block's last byte. For
                        // {3000, 3000, 1000} that is bytes=4000-5999.
                        long rangeStart = meteorConfig.getBlocks().get(blockIndex)[0] + meteorConfig.getBlocks().get(blockIndex)[2];
                        long rangeEnd = meteorConfig.getBlocks().get(blockIndex)[0] + meteorConfig.getBlocks().get(blockIndex)[1] - 1;
                        conn.setRequestProperty("Range", "bytes=" + rangeStart + "-" + rangeEnd);
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        if (getRequestMethod() == RequestMethod.POST && meteorConfig.getRequestParams().size() > 0) {
                            conn.setDoInput(true);
                            conn.setDoOutput(true);
                            String postData = "";
                            for (String key : meteorConfig.getRequestParams().keySet()) {
                                postData += key + "=" + meteorConfig.getRequestParams().get(key) + "&";
                            }
                            // The substring drops the trailing '&'. The enclosing check ensures at
                            // least one parameter, so the string is never empty here.
                            postData = postData.substring(0, postData.length() - 1);
                            OutputStream os = conn.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                            writer.write(postData);
                            writer.flush();
                            writer.close();
                            os.close();
                        }
                        int responseCode = conn.getResponseCode();
                        if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                            // a ranged request is answered with 206 (partial content) or 200;
                            // anything else is an error
                            throw new Exception("Bad response");
                        }
                        InputStream is = conn.getInputStream();
                        byte[] data = new byte[1024];
                        int read = 0;
                        // A 200 answer ignores the range and carries the content from its first
                        // byte, so the bytes before the range are skipped; reading ends with the
                        // range.
                        long skip = responseCode == HttpURLConnection.HTTP_OK ? rangeStart : 0;
                        while (skip > 0 && (read = is.read(data, 0, (int) Math.min(data.length, skip))) != -1) skip -= read;
                        long left = rangeEnd - rangeStart + 1;
                        RandomAccessFile raf = new RandomAccessFile(mtDlFile, "rwd");
                        // jump to the position where we start writing data at
                        raf.seek(initialOffset + rangeStart);
                        while (!terminateFlag && left > 0 && (read = is.read(data, 0, (int) Math.min(data.length, left))) != -1) {
                            left -= read;
                            raf.write(data, 0, read);
                            meteorConfig.getBlocks().get(blockIndex)[2] += read;
                            // update mtdl file
                            updateMtDl();
                            // fire up an update
                            update();
                        }
                        raf.close();
                        is.close();
                        // if terminateFlag is true, we haven't completed the block yet
                        if (!terminateFlag) {
                            blockTrackerLock.lock();
                            completedBlocks.add(blockIndex);
                            blockTrackerLock.unlock();
                        }
                        // update mtdl file
                        updateMtDl();
                        // fire up an update, as we might have completed all the blocks
                        update();
                    } else {
                        blockTrackerLock.lock();
                        completedBlocks.add(blockIndex);
                        blockTrackerLock.unlock();
                        update();
                    }
                } catch (Exception e) {
                    // A failed block restarts from its beginning. Zeroing the count makes the next
                    // range start at the block's first byte, so the partly written bytes are
                    // overwritten.
                    meteorConfig.getBlocks().get(blockIndex)[2] = 0;
                    blockTrackerLock.lock();
                    // The failed block goes to the end of the queue, so other pending blocks are
                    // tried before it again.
                    availableBlocks.addLast(blockIndex);
                    if (maxBlockRetries >= 0) {
                        // The counter is raised before the check, so with maxBlockRetries 5 the
                        // sixth failure of a block is fatal. A negative maxBlockRetries skips
                        // counting and retries without limit.
                        blockRetries.put(blockIndex, 1 + (blockRetries.containsKey(blockIndex) ? blockRetries.get(blockIndex) : 0));
                        int retries = blockRetries.containsKey(blockIndex) ? blockRetries.get(blockIndex) : 0;
                        if (retries > maxBlockRetries) {
                            // too many errors, no more retries
                            die(new MtException("Worker " + workerId + ", block " + blockIndex + ": error occurred, no retries left, die"));
                        }
                    }
                    updateMtDl();
                    blockTrackerLock.unlock();
                    update();
                }
            }
        }
    }

    /**
     * Checks whether an operation can be done with given params.
     *
     * @param remote        Remote URL
     * @param local         Local file
     * @param workerCount   Worker count
     * @param suggestedSize Suggested block size
     * @return true if the params are usable, false otherwise.
     */
    public static boolean validate(URL remote, File local, int workerCount, long suggestedSize) {
        if (remote == null) {
            return false;
        }
        if (local == null) {
            return false;
        }
        if (workerCount <= 0) {
            return false;
        }
        // A size of 0 is allowed and means the block size is derived after the content length is
        // known.
        if (suggestedSize < 0) {
            return false;
        }
        // The progress files sit next to the target as <name>.mtdl and <name>.mtdlcfg. Existing
        // ones must be regular files that are readable and writable.
        File mtDlFile = new File(local.getParentFile(), local.getName() + ".mtdl");
        File mtDlCfgFile = new File(local.getParentFile(), local.getName() + ".mtdlcfg");
        if (mtDlFile.exists()) {
            if (mtDlFile.isDirectory()) {
                return false;
            }
            if (!mtDlFile.canWrite() || !mtDlFile.canRead()) {
                return false;
            }
        }
        if (mtDlCfgFile.exists()) {
            if (mtDlCfgFile.isDirectory()) {
                return false;
            }
            if (!mtDlCfgFile.canWrite() || !mtDlCfgFile.canRead()) {
                return false;
            }
        }
        return true;
    }

    // used to track download speed
    private long _bytesPerSec = 0;
    private File localFile;
    private boolean dying = false;
    private MtDlConfig meteorConfig = null;
    private boolean isLaunched = false;

    private MeteorCallback meteorCallback;
    private List<Meteor.Worker> workerPool;
    // used to track available blocks
    private LinkedList<Integer> availableBlocks;
    // used to track completed blocks
    private LinkedList<Integer> completedBlocks;

    // maps block index to its retries
    private Map<Integer, Integer> blockRetries;
    // locks the block tracker
    private ReentrantLock blockTrackerLock;
    // locks the mtdl file
    private ReentrantLock mtdlLock;

    private int maxBlockRetries = -1;
    // used to limit the update frequency
    private int blockUpdateCount = 0;
    private int initialOffset = 0;
    private double totalProgress;
    private long _lastNanos = -1;
    private long _lastBytes = 0;
    private int _speedCount = 0;

    private Exception previousException = null;

    private File mtDlFile;

    private File mtDlCfgFile;

    /**
     * This refers to the constructor of Meteor. Used by inner Builder class.
     * This method is to set up the essential fields that ensure the functionality
     * of Meteor.
     *
     * @param remote                  Remote file
     * @param local                   Local file
     * @param workerCount             Worker pool size
     * @param sourceSuggestedBlockSize the suggested block size
     * @param requestHeaders          Request headers. Specify your own headers instead of using defaults
     * @param requestParams           Request params. Specify request params when using the POST method
     * @param requestMethod           Request method
     * @param skipLeadingBytes        Skip the leading any specified bytes of data.
     * @param leadingBytes            Bytes written at the start of the local file
     */
    private Meteor(URL remote,
                   File local,
                   int workerCount,
                   int sourceSuggestedBlockSize,
                   HashMap<String, String> requestHeaders,
                   HashMap<String, String> requestParams,
                   RequestMethod requestMethod,
                   int skipLeadingBytes,
                   byte[] leadingBytes) {
        this.localFile = local;
        workerPool = new ArrayList<>();
        availableBlocks = new LinkedList<>();
        completedBlocks = new LinkedList<>();
        blockRetries = new HashMap<>();

        blockTrackerLock = new ReentrantLock();
        mtdlLock = new ReentrantLock();

        blockUpdateCount = 0;

        mtDlFile = new File(local.getParentFile(), local.getName() + ".mtdl");
        mtDlCfgFile = new File(local.getParentFile(), local.getName() + ".mtdlcfg");
        /**
         * The purpose of this part is to ensure that the .mtdl and .mtdlcfg are synchronized with each
         * other. Otherwise it will lead to a fatal error. If they are not synchronized, those files will be
         * deleted.
         */
        if (!mtDlFile.exists() || !mtDlCfgFile.exists()) {
            // delete 'em, since they are not both available
            if (mtDlFile.exists())
                mtDlFile.delete();
            if (mtDlCfgFile.exists())
                mtDlCfgFile.delete();
        }
        /* Check if a config file is available, so that we can
		 * restore a tracker from a file.
		 */
        if (mtDlFile.exists() && mtDlCfgFile.exists()) {
            // A saved config replaces every Builder option here, including remote, method, block
            // size and worker count. Only overrideRemote can change the remote afterwards.
            meteorConfig = MeteorIO.loadMtdlCfgFile(mtDlCfgFile);
        } else {
            meteorConfig = new MtDlConfig();
            meteorConfig.setMethod(requestMethod);
            meteorConfig.setRemote(remote);
            meteorConfig.setBlockSize(sourceSuggestedBlockSize);
            meteorConfig.setWorkerCount(workerCount);
            // we have to initialize it to -1
            meteorConfig.setContentLength(-1);
            meteorConfig.setSkipLeadingBytes(skipLeadingBytes);
            meteorConfig.setLeadingBytes(leadingBytes);
            meteorConfig.setRequestHeaders(requestHeaders);
            meteorConfig.setRequestParams(requestParams);
        }
        print();
    }

    private boolean init() {
        try {
            // we send a request without a range attribute to get the max size of the object
            HttpURLConnection conn = (HttpURLConnection) meteorConfig.getRemote().openConnection();
            conn.setRequestMethod(getRequestMethod() == RequestMethod.POST ? "POST" : "GET");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("User-Agent", "Mozilla/4.0");
            for (String key : meteorConfig.getRequestHeaders().keySet()) {
                conn.setRequestProperty(key, meteorConfig.getRequestHeaders().get(key));
            }
            if (getRequestMethod() == RequestMethod.POST && meteorConfig.getRequestParams().size() > 0) {
                conn.setDoInput(true);
                conn.setDoOutput(true);
                String postData = "";
                for (String key : meteorConfig.getRequestParams().keySet()) {
                    postData += key + "=" + meteorConfig.getRequestParams().get(key) + "&";
                }

                // The substring drops the trailing '&'. At least one parameter is guaranteed by
                // the check above.
                postData = postData.substring(0, postData.length() - 1);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();
                os.close();
            }
            int responseCode = conn.getResponseCode();
            // This probe sends no Range header, so only a plain 200 is accepted here.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                previousException = new Exception("Bad response. Got response code " + responseCode + ".");
                throw previousException;
            }
            // read as a long, since getContentLength() gives -1 past 2 GiB
            String contentLength = conn.getHeaderField("Content-Length");
            long fileLength = contentLength == null ? -1 : Long.parseLong(contentLength);
            conn.disconnect();
            if (fileLength < 0) {
                previousException = new Exception("Zero-length content");
                throw previousException;
            }
            // A resumed task must see the same length as before. Otherwise the saved block offsets
            // would not match the remote content.
            if (meteorConfig.getContentLength() >= 0 && fileLength != meteorConfig.getContentLength()) {
                previousException = new Exception("Content length mismatch. You can try to reset the task.");
                throw previousException;
            }
            meteorConfig.setContentLength(fileLength);

            // A block size of 0 means none was given, and one is derived from the content length
            // and worker count.
            if (meteorConfig.getBlockSize() == 0)
                meteorConfig.setBlockSize(suggestedBlockSize(getWorkerCount(), fileLength));

            initialOffset = 0;
            if (getLeadingBytes() != null) {
                RandomAccessFile raf = new RandomAccessFile(mtDlFile, "rw");
                // jump to the position where we start writing data at
                raf.seek(0);
                raf.write(getLeadingBytes());
                raf.close();
                initialOffset += getLeadingBytes().length;
            }
            initialOffset -= getSkipLeadingBytes() > 0 ? getSkipLeadingBytes() : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean allocateBlocks() {
        // This requires a known, positive content length. init() has already replaced the initial
        // -1 with the server's length.
        if (meteorConfig.getContentLength() > 0 && meteorConfig.getWorkerCount() > 0) {
            // allocate blocks
            // at least one block, also when the block size exceeds the content
            int blockCount = Math.max(1, (int) ((meteorConfig.getContentLength() - ((getSkipLeadingBytes() > 0) ?
                    getSkipLeadingBytes() : 0)) / getBlockSize()));

            long rangeStart = getSkipLeadingBytes() > 0 ? getSkipLeadingBytes() : 0;

            ArrayList<long[]> initBlocks = new ArrayList<>();
            // All but the last block get exactly getBlockSize() bytes, and the last takes the
            // remainder. With content length 10000 and block size 3000 there are 3 blocks at 0,
            // 3000 and 6000, and the last is 10000 - 6000 = 4000 bytes long.
            while (initBlocks.size() < blockCount - 1) {
                initBlocks.add(new long[]{rangeStart, getBlockSize(), 0});
                rangeStart += getBlockSize();
            }
            initBlocks.add(new long[]{rangeStart, meteorConfig.getContentLength() - rangeStart, 0});
            meteorConfig.setBlocks(initBlocks);
            for (int i = 0; i < blockCount; i++) {
                availableBlocks.add(i);
            }
            // There are never more workers than blocks, since a surplus worker would find the
            // queue empty and exit at once.
            if (getWorkerCount() > blockCount) {
                meteorConfig.setWorkerCount(blockCount);
            }
            return true;
        }
        return false;
    }

    private void _launch() {
        // isLaunched is cleared only after stop() finishes, so relaunching requires a completed
        // stop.
        if (isLaunched) {
            onError(new MtException("Already launched"));
            return;
        }
        // initialize and check if it is ready for launch
        if (!init()) {
            onError(new MtException("Failed to initialize." + ((previousException != null) ?
                    (" Previous thrown Exception: " + previousException.getMessage()) : "")));
            return;
        }
        // we check if we've got blocks in the config file. previous blocks will be reused if there
        // is some.
        if (getBlockCount() == 0) {
            if (!allocateBlocks()) {
                onError(new MtException("Failed to allocate blocks" + ((previousException != null) ?
                        (" Previous thrown Exception: " + previousException.getMessage()) : "")));
                return;
            }
        } else {
            // re-queue all blocks; workers skip the ones already completed and mark them again
            availableBlocks.clear();
            completedBlocks.clear();
            // Every block index is queued again after a resume. Workers skip those whose count
            // already equals their length.
            for (int i = 0; availableBlocks.size() < getBlockCount(); i++) {
                availableBlocks.add(i);
            }
        }
        // begin the progress
        int workerCount = 0;
        while (workerPool.size() < getWorkerCount()) {
            Worker worker = new Worker(workerCount);
            workerPool.add(worker);
            worker.start();
            workerCount++;
        }
        isLaunched = true;
        dying = false;
    }

    /**
     * Launch a new downloading progress, or resume from where it stopped.
     */
    public void launch() {
        // Launching runs on its own thread because init() performs a blocking network request.
        // Errors reach the callback rather than the caller.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    _launch();
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(e);
                }
            }
        }.start();
    }

    private synchronized void update() {
        long downloaded = 0;
        for (long[] range : meteorConfig.getBlocks()) {
            downloaded += range[2];
        }
        // Speed is recomputed only on every sixth call, from the bytes gained since the last
        // sample. 2000000 bytes over 500000000 ns gives 1e9*2000000/5e8 = 4000000 B/s. The first
        // sample only records a starting time.
        if (_speedCount > 5) {
            long deltaBytes = downloaded - _lastBytes;
            _lastBytes = downloaded;
            if (_lastNanos > 0)
                _bytesPerSec = 1000000000 * deltaBytes / (System.nanoTime() - _lastNanos);
            _lastNanos = System.nanoTime();
            _speedCount = 0;
        }
        _speedCount++;
        totalProgress = (double) downloaded / (double) meteorConfig.getContentLength();
        onUpdate(totalProgress);
        String.format("%.2f%% done, %d out of %d blocks left, total _bytesPerSec is %s/s",
                100 * totalProgress, availableBlocks.size(), getBlockCount(), humanReadableByteCount(_bytesPerSec, false));
        // Once every block is marked completed, the config file is removed and the .mtdl file
        // takes the local file's name. Then onComplete fires, once: the .mtdl file is gone after.
        if(completedBlocks.size() == getBlockCount() && mtDlFile.exists()) {
            mtDlCfgFile.delete();
            mtDlFile.renameTo(localFile);
            onComplete();
        }
    }

    public void print() {
        String.format("method %s", getRequestMethod().toString());
        String.format("target URL %s", getRemote().toString());
        String.format("worker count %d", getWorkerCount());
        String.format("block size %d", getBlockSize());
        String.format("block count %d", getBlocks().size());
        int i = 0;
        for (long[] range : getBlocks()) {
            String.format("Block(%d) range %d-%d +%d", i, range[0], range[0] + range[1], range[2]);
            i++;
        }
    }

    @Override
    public String toString() {
        return "Meteor { " +
                "method: " + getRequestMethod().toString() +
                ", target: " + getRemote().toString() +
                ", w_pool_size: " + getWorkerCount() +
                ", block_size: " + getBlockSize() +
                ", block_count: " + getBlocks().size() +
                " }";
    }

    public File getMtDlCfgFile() {
        return mtDlCfgFile;
    }

    public File getMtDlFile() {
        return mtDlFile;
    }

    /**
     * Stop all workers and the progress.
     * This method runs terminate() of every worker to set the termination flag,
     * then clears the worker pool.
     */
    public void stop() {
        // dying makes repeated stop() calls no-ops until the next launch resets it. A task that
        // was never launched has nothing to stop.
        if (dying) {
            return;
        }
        if (!isLaunched) {
            return;
        }
        dying = true;
        // stopping all workers may take a bit long
        new Thread() {
            @Override
            public void run() {
                super.run();

                for (Worker worker : workerPool) {
                    worker.terminate();
                }
                // force waiting for them to stop
                for (Worker worker : workerPool) {
                    try {
                        worker.join();
                    } catch (Exception e) {
                    }
                }
                // clear all of them
                workerPool.clear();

                mtdlLock.lock();
                MeteorIO.saveMtdlCfgFile(meteorConfig, mtDlCfgFile);
                mtdlLock.unlock();

                print();
                isLaunched = false;

                onStop();
            }
        }.start();
    }

    private void updateMtDl() {
        // The config is written only on every (2*workerCount + 1)th call. With 2 workers that is
        // every fifth call, which limits disk writes per chunk.
        if (blockUpdateCount++ < getWorkerCount() * 2)
            return;
        blockUpdateCount = 0;
        // safely update configuration
        mtdlLock.lock();
        MeteorIO.saveMtdlCfgFile(meteorConfig, mtDlCfgFile);
        mtdlLock.unlock();
    }

    // stop all workers and report the error
    private void die(Exception e) {
        stop();
        onError(e);
    }

    private void onError(Exception e) {
        if (meteorCallback != null)
            meteorCallback.onError(this, e);
    }

    private void onStop() {
        if (meteorCallback != null)
            meteorCallback.onStop(this);
    }

    private void onComplete() {
        if (meteorCallback != null)
            meteorCallback.onComplete(this);
    }

    private void onUpdate(double progress) {
        if (meteorCallback != null)
            meteorCallback.onUpdate(this, progress);
    }

    public URL getRemote() {
        return meteorConfig.getRemote();
    }

    public File getLocal() {
        return localFile;
    }

    public int getWorkerCount() {
        return meteorConfig.getWorkerCount();
    }

    public ArrayList<long[]> getBlocks() {
        return meteorConfig.getBlocks();
    }

    public int getBlockSize() {
        return meteorConfig.getBlockSize();
    }

    public int getBlockCount() {
        return meteorConfig.getBlocks().size();
    }

    public double getTotalProgress() {
        return totalProgress;
    }

    public int getSkipLeadingBytes() {
        return meteorConfig.getSkipLeadingBytes();
    }

    public byte[] getLeadingBytes() {
        return meteorConfig.getLeadingBytes();
    }

    public RequestMethod getRequestMethod() {
        return meteorConfig.getMethod();
    }

    public void setMeteorCallback(MeteorCallback meteorCallback) {
        this.meteorCallback = meteorCallback;
    }

    public void setMaxBlockRetries(int blockRetries) {
        this.maxBlockRetries = blockRetries;
    }

    private void overrideRemote(URL remote) {
        meteorConfig.setRemote(remote);
        mtdlLock.lock();
        MeteorIO.saveMtdlCfgFile(meteorConfig, mtDlCfgFile);
        mtdlLock.unlock();
    }

    public boolean isBlockCompleted(int blockIndex) {
        // True when the downloaded count equals the block length.
        return getBlocks().get(blockIndex)[1] == getBlocks().get(blockIndex)[2];
    }

    private static int suggestedBlockSize(int workerCount, long fileLength) {
        long MEGABYTE = 1024 * 1024;

        // The file is split into 4, 8, 16 or 32 blocks per worker, depending on its size. A 100
        // MiB file with 2 workers falls in the over-64 MiB band, giving 16*2 = 32 blocks of
        // 3276800 bytes.
        return (int) (fileLength / ((fileLength > 512 * MEGABYTE ? 32 :
                (fileLength > 64 * MEGABYTE ? 16 :
                        (fileLength > 16 * MEGABYTE ? 8 : 4))) * workerCount));
    }

    private static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the power of the unit that fits the value. In binary mode 1536 bytes gives exp 1
        // and "1.5 KiB". Values below one unit are printed as plain bytes.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static class Builder {
        private URL remote;
        private File local;
        private MeteorCallback meteorCallback;
        private int workerCount = DEFAULT_WORKERS;
        private int blockSize = 0;
        private HashMap<String, String> requestHeaders = new HashMap<>();
        private HashMap<String, String> requestParams = new HashMap<>();
        private RequestMethod method = RequestMethod.GET;
        private int maxBlockRetries = DEFAULT_MAX_BLOCK_RETRIES;
        private int skipLeadingBytes = -1;
        private byte[] leadingBytes;
        private boolean overrideRemote = false;

        public Builder remote(URL remote) {
            this.remote = remote;
            return this;
        }

        public Builder local(File local) {
            this.local = local;
            return this;
        }

        public Builder method(RequestMethod method) {
            this.method = method;
            return this;
        }

        public Builder workerCount(int count) {
            this.workerCount = count;
            return this;
        }

        public Builder blockSize(int size) {
            this.blockSize = size;
            return this;
        }

        public Builder addRequestHeader(String name, String value) {
            requestHeaders.put(name, value);
            return this;
        }

        public Builder requestHeaders(HashMap<String, String> headers) {
            this.requestHeaders = headers;
            return this;
        }

        public Builder addRequestParameter(String name, String value) {
            requestParams.put(name, value);
            return this;
        }

        public Builder requestParameters(HashMap<String, String> params) {
            this.requestParams = params;
            return this;
        }

        public Builder callback(MeteorCallback meteorCallback) {
            this.meteorCallback = meteorCallback;
            return this;
        }

        public Builder maxBlockRetries(int blockRetries) {
            this.maxBlockRetries = blockRetries;
            return this;
        }

        public Builder skipLeadingBytes(int bytes) {
            this.skipLeadingBytes = bytes;
            return this;
        }

        public Builder leadingBytes(byte[] bytes) {
            this.leadingBytes = bytes;
            return this;
        }

        public Builder overrideRemote(boolean overrideRemote) {
            this.overrideRemote = overrideRemote;
            return this;
        }

        public Meteor build() {
            if (!validate(remote, local, workerCount, blockSize)) {
                throw new IllegalArgumentException("Builder contains incorrect options.");
            }

            // For GET, parameters are appended to the URL query, keeping any existing query. They
            // are then cleared, so they are not also sent as a body.
            if (method == RequestMethod.GET && requestParams.size() > 0) {
                URI uri = URI.create(remote.toExternalForm());
                String query = uri.getQuery() != null ? uri.getQuery() : "";
                for (String key : requestParams.keySet()) {
                    query += key + "=" + requestParams.get(key) + "&";
                }
                // This drops the final '&'. It is reached only when there is at least one
                // parameter.
                query = query.substring(0, query.length() - 1);
                try {
                    URI uriWithQuery = new URI(uri.getScheme(), uri.getAuthority(),
                            uri.getPath(), query, uri.getFragment());
                    remote = new URL(uriWithQuery.toString());
                } catch (Exception e) {
                    throw new IllegalArgumentException("Builder contains incorrect options.");
                }
                requestParams.clear();
            }

            Meteor meteor = new Meteor(remote, local, workerCount, blockSize,
                    requestHeaders, requestParams, method,
                    skipLeadingBytes < 0 ? -1 : skipLeadingBytes,
                    leadingBytes);

            meteor.setMeteorCallback(meteorCallback);
            meteor.setMaxBlockRetries(maxBlockRetries);
            // overrideRemote stores the Builder's URL in the config and saves it at once. This
            // replaces a URL restored from an older .mtdlcfg.
            if (overrideRemote) {
                meteor.overrideRemote(remote);
            }
            return meteor;
        }
    }

}

/*
 * Copies every audio track of the input into a new MP4 file with Android's MediaExtractor and
 * MediaMuxer, without decoding. run maps input tracks to muxer tracks. It then copies samples one
 * at a time until the input ends or an interruption is requested, and stores and reports the
 * outcome. The finally block releases both objects, and it removes the output when a muxer was
 * created but the run neither finished nor was aborted.
 */
package com.github.prirodor.avx;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.SparseIntArray;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * 使用MediaCodec核心提取视频音频文件
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AvxMediaCodecThread extends AvxWorkerThread {

    /**
     * This is the capacity for one sample; because samples are written starting at byte 100,
     * 256*1024-100 = 262044 bytes remain for sample data.
     */
    private static final int MAX_SAMPLE_SIZE = 256 * 1024;

    public AvxMediaCodecThread(Context workspaceContext, File inputFile, File outputFile, AvxCallback avxCallback) throws AvxException {
        super(workspaceContext, inputFile, outputFile, avxCallback);
    }

    @Override
    public void run() {
        super.run();
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(getInputFile().getAbsolutePath());

            int trackCount = extractor.getTrackCount();
            muxer = new MediaMuxer(getOutputFile().getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Maps an input track index to its muxer track index; only audio tracks get an entry,
            // so the map's size is the number of audio tracks.
            SparseIntArray indexMap = new SparseIntArray(trackCount);

            for (int i = 0; i < trackCount; i++) {
                // Every track is selected, so readSampleData also returns video samples, and the
                // copy loop skips them through indexMap.
                extractor.selectTrack(i);
                MediaFormat trackFormat = extractor.getTrackFormat(i);

                // 创建针对音频流的轨道
                if (trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    // Tracks must be added before muxer.start below, because MediaMuxer accepts no
                    // new tracks once it has started.
                    int dstIndex = muxer.addTrack(trackFormat);
                    indexMap.put(i, dstIndex);
                }
            }

            // 没有找到音频流
            if (indexMap.size() <= 0) {
                // The muxer was never started here; finally releases it and deletes the output,
                // because -103 is neither finished nor aborted.
                setCoreReturnCode(AvxConstants.AVX_EXTRACT_NO_AUDIO_STREAM);
                getAvxCallback().onCallback(AvxConstants.AVX_EXTRACT_NO_AUDIO_STREAM, -1);
                return;
            }

            ByteBuffer inputBuffer = ByteBuffer.allocate(MAX_SAMPLE_SIZE);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            boolean sawEOS = false;
            // sampledIndex holds the input track of the current sample; offset is where each
            // sample is placed in inputBuffer, and bufferInfo passes the same offset to the muxer.
            int sampledIndex = 0, offset = 100;

            muxer.start();
            // 进行回调
            getAvxCallback().onCallback(AvxConstants.AVX_EXTRACT_PROCESSING, -1);

            // getFlag reads a volatile field, so a requestInterrupt call from another thread stops
            // the copy before the next sample is read.
            while (!sawEOS && getFlag() != AvxWorkerThread.FLAG_INTERRUPTION_REQUESTED) {
                bufferInfo.offset = offset;
                // Returns a negative size once no selected track has samples left; that ends the
                // loop without writing anything.
                bufferInfo.size = extractor.readSampleData(inputBuffer, offset);

                if (bufferInfo.size < 0) {
                    bufferInfo.size = 0;
                    sawEOS = true;
                } else {
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                    bufferInfo.flags = extractor.getSampleFlags();
                    sampledIndex = extractor.getSampleTrackIndex();
                    // Samples from non-audio tracks are read but not written, and advance still
                    // runs so the extractor moves past them.
                    if (indexMap.indexOfKey(sampledIndex) >= 0) {
                        muxer.writeSampleData(indexMap.get(sampledIndex), inputBuffer, bufferInfo);
                    }
                    extractor.advance();
                }

            }

            // On an exception or without audio, the finally below releases them.
            muxer.stop();
            muxer.release();

            // The end is stored as the core return code before it is reported, as the FFmpeg
            // thread does, so a caller that joins this thread reads the final value.
            setCoreReturnCode(getFlag() == AvxWorkerThread.FLAG_INTERRUPTION_REQUESTED ?
                    AvxConstants.AVX_EXTRACT_ABORTED : AvxConstants.AVX_EXTRACT_FINISHED);
            // Example: an interruption partway through leaves the loop with sawEOS false, so
            // ABORTED (-110) is stored and reported and the partial file is kept.
            getAvxCallback().onCallback(getCoreReturnCode(), -1);

        } catch (Exception e) {
            // Any exception from the extractor or the muxer, including setDataSource on an
            // unreadable input, ends here with the generic code instead of a specific one.
            setCoreReturnCode(AvxConstants.AVX_UNKNOWN_ERROR);
            getAvxCallback().onCallback(AvxConstants.AVX_UNKNOWN_ERROR, -1);
        } finally {
            // release() after release() does nothing; a muxer that fails to stop is let go as is
            try {
                if (muxer != null) muxer.release();
            } catch (Exception ignored) {
            }
            if (extractor != null) extractor.release();
            // a failed run leaves no empty or partial output of its muxer behind
            if (muxer != null && getCoreReturnCode() != AvxConstants.AVX_EXTRACT_FINISHED && getCoreReturnCode() != AvxConstants.AVX_EXTRACT_ABORTED)
                getOutputFile().delete();
        }


    }


}

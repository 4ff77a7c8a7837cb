/*
 * Host stand-in (Robolectric only) for the device's media framework: a MediaMuxer that keeps
 * the samples written to each track and, on stop, writes them as an MP4 (M4A for an audio track)
 * through mp4parser, with the sample description of the track they were read from (see
 * ShadowMediaExtractor). Registered for every run in robolectric.properties.
 */
package com.github.prirodor.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaMuxer.class)
public class ShadowMediaMuxer {
    private String path;
    private boolean started;
    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<List<byte[]>> samples = new ArrayList<>();
    private final List<List<Long>> times = new ArrayList<>();

    /**
     * The format argument is ignored and the path is not opened until stop. MediaMuxer opens it
     * here, throwing IOException on failure, and writes the chosen format.
     */
    @Implementation
    protected void __constructor__(String path, int format) {
        this.path = path;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) throw new IllegalStateException("Muxer is already started");
        formats.add(format);
        samples.add(new ArrayList<byte[]>());
        times.add(new ArrayList<Long>());
        return formats.size() - 1;
    }

    /**
     * Unlike MediaMuxer, which throws IllegalStateException when started twice or after stop, this
     * checks nothing.
     */
    @Implementation
    protected void start() {
        started = true;
    }

    /**
     * info.flags is ignored, so key-frame flags are lost. Track index and sizes go unchecked,
     * where MediaMuxer throws IllegalArgumentException.
     */
    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (!started) throw new IllegalStateException("Muxer is not started");
        byte[] data = new byte[info.size];
        for (int i = 0; i < info.size; i++) data[i] = buffer.get(info.offset + i);
        samples.get(trackIndex).add(data);
        times.get(trackIndex).add(info.presentationTimeUs);
    }

    @Implementation
    protected void stop() throws IOException {
        if (!started) throw new IllegalStateException("Muxer is not started");
        started = false;
        Movie movie = new Movie();
        for (int i = 0; i < formats.size(); i++) {
            movie.addTrack(new CopiedTrack(formats.get(i), samples.get(i), times.get(i)));
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    /**
     * MediaMuxer's release first stops a still-started muxer. This empty body leaves an unstopped
     * file unwritten.
     */
    @Implementation
    protected void release() {
    }

    /** The written samples of one track, timed in their source track's timescale. */
    private static final class CopiedTrack extends AbstractTrack {
        private final Track source;
        private final List<Sample> trackSamples = new ArrayList<>();
        private final long[] durations;
        private final TrackMetaData metaData = new TrackMetaData();

        CopiedTrack(MediaFormat format, List<byte[]> data, List<Long> timesUs) throws IOException {
            super("copied");
            String[] ref = format.getString(ShadowMediaExtractor.KEY_SOURCE).split("#");
            source = MovieCreator.build(ref[0]).getTracks().get(Integer.parseInt(ref[1]));
            long timescale = source.getTrackMetaData().getTimescale();
            SampleEntry entry = source.getSampleEntries().get(0);
            durations = new long[data.size()];
            for (int i = 0; i < data.size(); i++) {
                trackSamples.add(new SampleImpl(ByteBuffer.wrap(data.get(i)), entry));
                durations[i] = i + 1 < data.size() ? (timesUs.get(i + 1) - timesUs.get(i)) * timescale / 1000000
                        : (i > 0 ? durations[i - 1] : source.getSampleDurations()[0]);
            }
            metaData.setTimescale(timescale);
            metaData.setLanguage(source.getTrackMetaData().getLanguage());
        }

        @Override
        public List<SampleEntry> getSampleEntries() {
            return source.getSampleEntries();
        }

        @Override
        public long[] getSampleDurations() {
            return durations;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return metaData;
        }

        @Override
        public String getHandler() {
            return source.getHandler();
        }

        @Override
        public List<Sample> getSamples() {
            return trackSamples;
        }

        @Override
        public void close() {
        }
    }
}

/*
 * Host stand-in (Robolectric only) for the device's media framework: a MediaExtractor that reads
 * a real MP4's tracks and samples (through mp4parser) and keeps the platform's contract: every
 * selected track, samples in time order across them, readSampleData at the given offset, sample
 * time, flags and track index. Registered for every run in robolectric.properties.
 */
package com.github.prirodor.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {
    /** The MediaFormat key under which a track format names its source: "<path>#<track>". */
    public static final String KEY_SOURCE = "stand-in-source";
    private String path;
    private List<Track> tracks;
    private int[] cursors;
    private final TreeSet<Integer> selected = new TreeSet<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        Movie movie = MovieCreator.build(path);
        this.path = path;
        tracks = movie.getTracks();
        cursors = new int[tracks.size()];
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        Track track = tracks.get(index);
        String mime = "soun".equals(track.getHandler()) ? "audio/mp4a-latm"
                : "vide".equals(track.getHandler()) ? "video/avc" : "application/octet-stream";
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setLong(MediaFormat.KEY_DURATION, track.getDuration() * 1000000 / track.getTrackMetaData().getTimescale());
        format.setString(KEY_SOURCE, path + "#" + index);
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.add(index);
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected.remove(index);
    }

    /** The selected track whose next sample comes first, or -1 at the end of all of them. */
    private int current() {
        int best = -1;
        for (int index : selected) {
            if (cursors[index] < tracks.get(index).getSamples().size()
                    && (best < 0 || timeOf(index) < timeOf(best))) best = index;
        }
        return best;
    }

    private long timeOf(int index) {
        Track track = tracks.get(index);
        long ticks = 0;
        long[] durations = track.getSampleDurations();
        for (int i = 0; i < cursors[index]; i++) ticks += durations[i];
        return ticks * 1000000 / track.getTrackMetaData().getTimescale();
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int index = current();
        if (index < 0) return -1;
        ByteBuffer sample = tracks.get(index).getSamples().get(cursors[index]).asByteBuffer();
        int size = sample.remaining();
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample);
        buffer.position(offset);
        buffer.limit(offset + size);
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        int index = current();
        return index < 0 ? -1 : timeOf(index);
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return current();
    }

    @Implementation
    protected int getSampleFlags() {
        int index = current();
        if (index < 0) return -1;
        long[] sync = tracks.get(index).getSyncSamples();
        // mp4parser numbers samples from 1; a track without a sync table is all sync samples
        return sync == null || Arrays.binarySearch(sync, cursors[index] + 1) >= 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        int index = current();
        if (index < 0) return false;
        cursors[index]++;
        return current() >= 0;
    }

    @Implementation
    protected void release() {
    }
}

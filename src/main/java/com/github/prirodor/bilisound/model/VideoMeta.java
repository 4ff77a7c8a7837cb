/*
 * Holds video-level details filled from parsed JSON; pageCount alone is package-private.
 */
package com.github.prirodor.bilisound.model;

public final class VideoMeta {
    public String author;
    public String authorFace;
    public String typeName;
    public String createdAt;
    public String coverUrl;
    public String description;
    public String title;
    int pageCount;
    public int avId;
}

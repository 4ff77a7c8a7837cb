/*
 * Holds one page of a video: cid, page number, part title and url.
 */
package com.github.prirodor.bilisound.model;

public final class VideoPage {
    public int cid;
    public String part;
    public int page;
    public String url;
}

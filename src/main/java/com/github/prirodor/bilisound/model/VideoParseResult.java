/*
 * Parses a JSON video description into a VideoMeta and a list of VideoPage entries and records the
 * outcome in statusCode, which the constructor leaves at 1 on success or -1 on failure. The avId
 * passed in is stored in the meta instead of being read from the JSON.
 */
package com.github.prirodor.bilisound.model;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public final class VideoParseResult {
    public VideoMeta meta;
    public List<VideoPage> pages;
    public String source = "null";
    public int statusCode = 0;

    /**
     * @param source 给出的json内容
     */
    public VideoParseResult(String source, int avId) {
        this.source = source;
        meta = new VideoMeta();
        pages = new ArrayList<>();
        try {
            JSONObject json = (JSONObject) JSONValue.parse(source);
            meta.author = (String) json.get("author");
            meta.authorFace = (String) json.get("face");
            meta.typeName = (String) json.get("typename");
            meta.createdAt = (String) json.get("created_at");
            meta.coverUrl = (String) json.get("pic");
            meta.description = (String) json.get("description");
            meta.title = (String) json.get("title");
            // A missing or non-Integer "pages" value throws here and goes to the catch, leaving
            // the meta only partly filled.
            meta.pageCount = (Integer) json.get("pages");
            meta.avId = avId;
            JSONArray url = (JSONArray) json.get("url");
            JSONArray list = (JSONArray) json.get("list");
            // "url" and "list" are paired by index, so their lengths must match; otherwise parsing
            // stops with no pages.
            if (url.size() != list.size()) {
                statusCode = -1;
                return;
            }
            // Each page takes cid, page number and url from the "url" element and the part title
            // from the same index in "list".
            for (int i = 0, j = url.size(); i < j; i++) {
                VideoPage page = new VideoPage();
                JSONObject pageSrc = (JSONObject) url.get(i);
                JSONObject pageProps = (JSONObject) list.get(i);
                page.cid = (Integer) pageSrc.get("cid");
                page.page = (Integer) pageSrc.get("page");
                page.url = (String) pageSrc.get("url");
                page.part = (String) pageProps.get("part");
                pages.add(page);
            }
            statusCode = 1;
        } catch (Exception e) {
            statusCode = -1;
        }
    }

    @Override
    public String toString() {
        return super.toString() + ": statusCode=" + statusCode;
    }
}

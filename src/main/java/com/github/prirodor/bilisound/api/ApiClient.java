package com.github.prirodor.bilisound.api;

import com.github.prirodor.bilisound.model.VideoPage;
import com.github.prirodor.bilisound.model.VideoParseResult;
import com.github.prirodor.cappuccino.callback.Callback1;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiClient {
    private static final Pattern AID = Pattern.compile("^(?:av)?(\\d+)$|/video/av(\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * The aid in "av170001", "170001" or a video page address such as
     * http://www.bilibili.com/video/av170001/; a negative number when there is none.
     */
    public static int parseAid(String text) {
        Matcher matcher = AID.matcher(text.trim());
        if (!matcher.find()) return -1;
        try {
            return Integer.parseInt(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Asks the parser server for the page's current download address; the callback gets it, or
     * null when there is none.
     */
    public static void fetchCid(int aid, final int page, final Callback1<String> callback) {
        int result = VideoFetcher.request(aid, new Callback1<VideoParseResult>() {
            @Override
            public void onCallback(VideoParseResult video) {
                String url = null;
                if (video != null) {
                    for (VideoPage videoPage : video.pages) {
                        if (videoPage.page == page) url = videoPage.url;
                    }
                }
                callback.onCallback(url);
            }
        });
        if (result < 0) callback.onCallback(null);
    }
}

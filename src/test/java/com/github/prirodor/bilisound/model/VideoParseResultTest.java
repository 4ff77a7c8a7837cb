/*
 * Tests VideoParseResult on a resolver answer built from a fixed template. A matching url entry
 * and list entry are paired by position and give statusCode 1; lists of unequal length or text
 * that isn't JSON give -1.
 */
package com.github.prirodor.bilisound.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VideoParseResultTest {
    private static final String PAGE = "{\"cid\":11,\"page\":1,\"url\":\"http://127.0.0.1/a.mp4\"}";

    /**
     * Builds a complete answer in which only the url and list arrays vary, taken from the
     * arguments.
     */
    private static String answer(String urls, String list) {
        return "{\"author\":\"A\",\"face\":\"f\",\"typename\":\"Music\",\"created_at\":\"now\",\"pic\":\"p\","
                + "\"description\":\"d\",\"title\":\"T\",\"pages\":1,\"url\":[" + urls + "],\"list\":[" + list + "]}";
    }

    @Test
    public void pairsEachUrlWithItsPart() {
        // The second constructor argument, 42, is stored as meta.avId rather than read from the
        // JSON.
        VideoParseResult result = new VideoParseResult(answer(PAGE, "{\"part\":\"Intro\"}"), 42);
        assertEquals(1, result.statusCode);
        assertEquals("T", result.meta.title);
        assertEquals(42, result.meta.avId);
        assertEquals(11, result.pages.get(0).cid);
        assertEquals("Intro", result.pages.get(0).part);
        assertEquals("http://127.0.0.1/a.mp4", result.pages.get(0).url);
    }

    @Test
    public void rejectsUnequalListsAndBrokenText() {
        // One url against two parts is a mismatch, so the result has statusCode -1.
        assertEquals(-1, new VideoParseResult(answer(PAGE, "{\"part\":\"a\"},{\"part\":\"b\"}"), 1).statusCode);
        assertEquals(-1, new VideoParseResult("not json", 1).statusCode);
    }
}

/*
 * Serializable record of one download's request (method, URL, headers, params) and its progress
 * (block size, worker count, content length, leading bytes, block list). MeteorIO reads and writes
 * it as one object. The getters hand out the live collections, so edits made through them go into
 * the next save.
 */
package com.github.prirodor.meteor;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Everything a Meteor download keeps in its .mtdlcfg file, so that it can resume.
 * Each block is {start, length, bytes downloaded}.
 */
public class MtDlConfig implements Serializable {
    /**
     * A fixed id keeps earlier .mtdlcfg files readable; changing it makes every one of them fail
     * to load, and loadMtdlCfgFile then returns null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * GET unless setMethod is called.
     */
    private Meteor.RequestMethod method = Meteor.RequestMethod.GET;
    private URL remote;
    private int blockSize;
    private int workerCount;
    /**
     * -1 means no length has been set yet.
     */
    private long contentLength = -1;
    private int skipLeadingBytes;
    private byte[] leadingBytes;
    private HashMap<String, String> requestHeaders = new HashMap<>();
    private HashMap<String, String> requestParams = new HashMap<>();
    /**
     * Each entry is {start, length, bytes downloaded}; for example, {0, 1048576, 524288} is a 1
     * MiB block starting at byte 0 with half of it fetched.
     */
    private ArrayList<long[]> blocks = new ArrayList<>();

    public Meteor.RequestMethod getMethod() {
        return method;
    }

    public void setMethod(Meteor.RequestMethod method) {
        this.method = method;
    }

    public URL getRemote() {
        return remote;
    }

    public void setRemote(URL remote) {
        this.remote = remote;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public int getWorkerCount() {
        return workerCount;
    }

    public void setWorkerCount(int workerCount) {
        this.workerCount = workerCount;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public int getSkipLeadingBytes() {
        return skipLeadingBytes;
    }

    public void setSkipLeadingBytes(int skipLeadingBytes) {
        this.skipLeadingBytes = skipLeadingBytes;
    }

    public byte[] getLeadingBytes() {
        return leadingBytes;
    }

    public void setLeadingBytes(byte[] leadingBytes) {
        this.leadingBytes = leadingBytes;
    }

    public HashMap<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(HashMap<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public HashMap<String, String> getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(HashMap<String, String> requestParams) {
        this.requestParams = requestParams;
    }

    /**
     * The live list, not a copy, is returned, so adding or updating blocks through it changes what
     * gets saved.
     */
    public ArrayList<long[]> getBlocks() {
        return blocks;
    }

    public void setBlocks(ArrayList<long[]> blocks) {
        this.blocks = blocks;
    }
}

/*
 * Holds the listener numbers, status, bitrate and song title of a SHOUTcast status page. parse
 * strips HTML tags, splits the text into at most seven comma fields and reads them in page order.
 * empty() hands out one shared instance with all numbers 0 and an empty title.
 */
package com.SoldeDex.andapps16;

/**
 * The status of a live stream's server, as its SHOUTcast status page (7.html) gives it.
 */
public class StreamInfo {

    /**
     * Every empty() call returns this same object, so callers must not change its public fields.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    /** Not 0 while the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** No status: the page could not be read. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song now playing, never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the page's comma-separated fields: current listeners, status, peak, max, unique
     * listeners, bitrate and the song title, which may hold commas itself.
     */
    static StreamInfo parse(String page) {
        // For example, <body>12,1,40,100,9,128,Artist - Song, Live</body> gives 12, 1, 40, 100, 9
        // and 128, and the title "Artist - Song, Live". The limit of 7 keeps the title's own
        // commas.
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Too few fields and a non-number in any of the first six both throw
        // NumberFormatException, so a caller catches one exception type for a bad page.
        if (fields.length < 7) {
            throw new NumberFormatException("not a status page");
        }
        final StreamInfo info = new StreamInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }
}

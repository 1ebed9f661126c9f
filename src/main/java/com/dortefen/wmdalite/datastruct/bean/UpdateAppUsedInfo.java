package com.dortefen.wmdalite.datastruct.bean;

/**
 * One change of the app-used totals: one more open, more used seconds, one more page view.
 */
public class UpdateAppUsedInfo {
    /**
     * True adds one open; false leaves the open count as it is.
     */
    public boolean updateOtimes;

    /**
     * Seconds to add; 0 adds no time.
     */
    public long used;

    public boolean updatePv;

    public UpdateAppUsedInfo(boolean updateOtimes, long used, boolean updatePv) {
        this.updateOtimes = updateOtimes;
        this.used = used;
        this.updatePv = updatePv;
    }
}

/*
 * Per-port request counters and peak-control limits, stored by port in the map that
 * ArgoDiagnosticsConfMBean reads and edits. Passed and rejected counts live in AtomicLongs and
 * restart at small values instead of overflowing. A restart of the passed count also gets a fresh
 * timeHash. The MBean's setDiagnosticsRequestInfoMap turns peak mode on, stamps a new timeHash and
 * sets limit and releaseLimit; the other fields are plain and written through setters.
 */
package argo.tie.agent.diagnostics;

import argo.common.util.HashUtil;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class DiagnosticsRequestInfo {
    private int maxThreadCount;
    private String protocol;
    private boolean isPeakControlMode = false;
    private AtomicLong passedUserCount = new AtomicLong(0);
    private AtomicLong rejectedUserCount = new AtomicLong(0);
    private int timeHash = 0;
    private AtomicBoolean existsReq = new AtomicBoolean(false);

    private int limit;
    private int releaseLimit;
    /**
     * Starts at -1 until setServiceControlMap assigns a value to ports of a matching protocol.
     */
    private int serviceAllowRatioLimit = -1;
    private int longTxRatioPerReqMaxCount;

    public int getMaxThreadCount() {
        return maxThreadCount;
    }

    public void setMaxThreadCount(int maxThreadCount) {
        this.maxThreadCount = maxThreadCount;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isPeakControlMode() {
        return isPeakControlMode;
    }

    public void setPeakControlMode(boolean isPeakControlMode) {
        this.isPeakControlMode = isPeakControlMode;
    }

    public long getPassedUserCount() {
        return passedUserCount.longValue();
    }

    public void setPassedUserCount(long passedUserCount) {
        this.passedUserCount.set(passedUserCount);
    }

    public long addAndGetForPassedUserCount(long count) {
        // True when current + count would pass Long.MAX_VALUE; the count then restarts from zero,
        // e.g. current MAX-2 plus 5 steps through MAX-1, MAX, 0, 1, 2 and stores 2.
        if (Long.MAX_VALUE - count < passedUserCount.longValue())	{
            passedUserCount.set(count - (Long.MAX_VALUE - passedUserCount.longValue()) - 1);
            // The timeHash is regenerated from the current time whenever the passed count
            // restarts.
            timeHash = HashUtil.hash(new Date().getTime() + "");
            return passedUserCount.longValue();
        }
        return passedUserCount.addAndGet(count);
    }

    public long getRejectedUserCount() {
        return rejectedUserCount.longValue();
    }

    public void setRejectedUserCount(long rejectedUserCount) {
        this.rejectedUserCount.set(rejectedUserCount);
    }

    public long incrementAndGetForRejectedUserCount() {
        // At Long.MAX_VALUE the next increment stores 1 instead of wrapping to a negative value.
        if (Long.MAX_VALUE == rejectedUserCount.longValue()) {
            rejectedUserCount.set(1);
            return rejectedUserCount.longValue();
        } else {
            return rejectedUserCount.incrementAndGet();
        }
    }

    public long decrementAndGetForRejectedUserCount(long count) {
        long result = 0;
        // Takes |count| steps, and each step lowers the value by one only if it is above zero. The
        // result is the value after the last step, or 0 once it bottoms out. E.g. value 2 and
        // count 5 give 1, then 0, then stop and return 0. A count of 0 returns 0 without reading
        // the value.
        for(int idx = 0 ; idx < Math.abs(count) ; idx++)	{
            result = rejectedUserCount.getAndUpdate(v -> v > 0L ? v - 1 : v);
            if (result > 0L) {
                result = result - 1;
            } else {
                result = 0L;
                break;
            }
        }
        return result;
    }

    public int getTimeHash() {
        return timeHash;
    }

    public void setTimeHash(int timeHash) {
        this.timeHash = timeHash;
    }

    public void setExistsReq(boolean existsReq) {
        this.existsReq.set(existsReq);
    }

    public boolean getExistsReq() {
        return existsReq.get();
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getReleaseLimit() {
        return releaseLimit;
    }

    public void setReleaseLimit(int releaseLimit) {
        this.releaseLimit = releaseLimit;
    }

    public int getServiceAllowRatioLimit() {
        return serviceAllowRatioLimit;
    }

    public void setServiceAllowRatioLimit(int serviceAllowRatioLimit) {
        this.serviceAllowRatioLimit = serviceAllowRatioLimit;
    }

    public int getLongTxRatioPerReqMaxCount() {
        return longTxRatioPerReqMaxCount;
    }

    public void setLongTxRatioPerReqMaxCount(int longTxRatioPerReqMaxCount) {
        this.longTxRatioPerReqMaxCount = longTxRatioPerReqMaxCount;
    }
}

/*
 * Describes one alert as public fields to fill before sending: its time, severity level, the
 * object hash it concerns, a title, a message and extra tags.
 */
package argo.common.data.pack;

import argo.common.data.value.MapValue;

public class AlertPack extends Pack {
    private static final long serialVersionUID = 1L;
    public long time;
    public byte level;
    public int objHash;
    public String title;
    public String message;
    /**
     * Starts as an empty map, so tags can be put without a null check.
     */
    public MapValue tags = new MapValue();

    public String toString() {
        return "AlertPack[time=" + time + ", level=" + level + ", objHash=" + objHash + ", title=" + title + ", message="
                + message + ", tags=" + tags + "]";
    }
}

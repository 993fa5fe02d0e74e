/*
 * Describes a monitored object as public fields that the sender fills. Java serialization through
 * Pack carries them, and toString prints every field.
 */
package argo.common.data.pack;

import argo.common.data.value.MapValue;

/**
 * One monitored object, sent as a heartbeat.
 */
public class ObjectPack extends Pack {
    private static final long serialVersionUID = 1L;
    public String objType;
    public int objHash;
    public String objName;
    public String address;
    public String version;
    public String userName;
    /**
     * Starts as an empty map, so a sender can put tags without a null check.
     */
    public MapValue tags = new MapValue();

    public String toString() {
        return "ObjectPack[objType=" + objType + ", objHash=" + objHash + ", objName=" + objName + ", address=" + address
                + ", version=" + version + ", userName=" + userName + ", tags=" + tags + "]";
    }
}

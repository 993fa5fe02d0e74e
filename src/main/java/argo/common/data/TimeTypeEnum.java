/*
 * Names the two time types a counter pack can carry: realtime or five-minute.
 */
package argo.common.data;

public enum TimeTypeEnum {
    REALTIME, FIVE_MIN
}

package argo.tie.agent.trace;

import argo.tie.agent.connpool.task.PoolInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connection pools each pool task found, by the task's id, then by the pool object's hash.
 */
public class TraceConnPool {
    private static final Map<Integer, Map<Integer, PoolInfo>> pools = new ConcurrentHashMap<Integer, Map<Integer, PoolInfo>>();

    public static Map<Integer, PoolInfo> getConnPool(int id) {
        return pools.get(id);
    }

    /**
     * Puts the pool under the task's id and the object's hash; false, and nothing changed, when
     * that hash is already known.
     */
    public static boolean addConnPool(int id, int hash, PoolInfo info) {
        // computeIfAbsent makes each task's inner map once, even under concurrent calls.
        // putIfAbsent returns null only for a new hash, so the first registration wins.
        return pools.computeIfAbsent(id, k -> new ConcurrentHashMap<Integer, PoolInfo>()).putIfAbsent(hash, info) == null;
    }
}

package argo.tie.agent.connpool.task;

/**
 * One connection pool of the server: its name and JDBC URL.
 */
public class PoolInfo {
    public String dbPoolName;
    public String dbUrl;
}

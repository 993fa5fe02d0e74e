package argo.tie.agent.connpool.task;

/**
 * One connection pool of the server: its name and JDBC URL.
 */
public class PoolInfo {
    /**
     * The URL comes from the MBean attribute url for DBCP pools and jdbcUrl for Hikari pools.
     */
    public String dbPoolName;
    public String dbUrl;

    public PoolInfo(String dbPoolName, String dbUrl) {
        this.dbPoolName = dbPoolName;
        this.dbUrl = dbUrl;
    }
}

package argo.tie.agent.connpool.task;

public class HikariConnPoolTask {
    /** The key of this task's pools in TraceConnPool. */
    public static final int id = 1;
}

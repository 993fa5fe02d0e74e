package argo.tie.agent.connpool.task;

public class BasicDataSourcePoolTask {
    /** The key of this task's pools in TraceConnPool. */
    public static final int id = 2;
}

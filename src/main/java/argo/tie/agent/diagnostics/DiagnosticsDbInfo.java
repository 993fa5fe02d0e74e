/*
 * Per-database connection-control settings, read and written by ArgoDiagnosticsConfMBean.
 * setDbconnControlThreshold checks the two MBean names to find a registered DataSource. It then
 * compares the requested wait with originalMaxWaitTime, stores the usage limit and turns the
 * enable flag on. The argoMonitoringConf attribute reports the enable flag, original wait and
 * usage limit as text. The fields are plain and have no synchronization.
 */
package argo.tie.agent.diagnostics;

import javax.management.ObjectName;

public class DiagnosticsDbInfo {
    private boolean enableDbConnControl;
    private int originalMaxWaitTime;
    private int dbConnUsageLimit;

    private ObjectName objectNameForStd;
    private ObjectName objectNameForEnt;

    public boolean isEnableDbConnControl() {
        return enableDbConnControl;
    }

    public void setEnableDbConnControl(boolean enableDbConnControl) {
        this.enableDbConnControl = enableDbConnControl;
    }

    public int getOriginalMaxWaitTime() {
        return originalMaxWaitTime;
    }

    public void setOriginalMaxWaitTime(int originalMaxWaitTime) {
        this.originalMaxWaitTime = originalMaxWaitTime;
    }

    public int getDbConnUsageLimit() {
        return dbConnUsageLimit;
    }

    public void setDbConnUsageLimit(int dbConnUsageLimit) {
        this.dbConnUsageLimit = dbConnUsageLimit;
    }

    public ObjectName getObjectNameForStd() {
        return objectNameForStd;
    }

    public void setObjectNameForStd(ObjectName objectNameForStd) {
        this.objectNameForStd = objectNameForStd;
    }

    public ObjectName getObjectNameForEnt() {
        return objectNameForEnt;
    }

    public void setObjectNameForEnt(ObjectName objectNameForEnt) {
        this.objectNameForEnt = objectNameForEnt;
    }
}

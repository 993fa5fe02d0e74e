/*
 * Reads cgroup CPU usage and the CFS quota from the cgroup v1 CPU filesystem and reports them as
 * realtime counters. This happens only when a container group name is configured. A missing file
 * or a value that cannot be parsed is reported as 0.
 */
package argo.tie.agent.counter.task;

import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.value.DecimalValue;
import argo.common.util.FileUtil;
import argo.tie.agent.Configure;
import argo.tie.agent.counter.CounterBasket;
import argo.tie.agent.counter.annotation.Counter;
import argo.tie.agent.counter.meter.MeterResource;

import java.io.File;

public class ContainerCpuInfo {

    public MeterResource heapmin = new MeterResource();

    @Counter
    public void getContainerCpuInfo(CounterBasket pw) {
        String containerGroupName = Configure.getInstance().container_group_name;

        if(containerGroupName != null && !containerGroupName.isEmpty()) {
            PerfCounterPack p = pw.getPack(TimeTypeEnum.REALTIME);

            long cgroupCpuUsage = 0L;
            String cgroupCpuUsageFilePath = "/sys/fs/cgroup/cpu/cpuacct.usage";

            File cgroupCpuUsageFile = new File(cgroupCpuUsageFilePath);
            if(cgroupCpuUsageFile.exists()) {
                String cgroupCpuUsageTxt = new String(FileUtil.readAll(cgroupCpuUsageFile)).trim();
                // cpuacct.usage is in nanoseconds, so dropping the last nine digits truncates to
                // whole seconds, e.g. 12345678901 becomes 12.
                cgroupCpuUsageTxt = cgroupCpuUsageTxt.substring(0 , cgroupCpuUsageTxt.length() - 9);

                cgroupCpuUsage = isLong(cgroupCpuUsageTxt) ? Long.parseLong(cgroupCpuUsageTxt): 0L ;
            }
            p.put("cgroupCpuUsage", new DecimalValue(cgroupCpuUsage));

            long cgroupCpuQuota = 0L;
            String cgroupCpuQuotaFilePath = "/sys/fs/cgroup/cpu/cpu.cfs_quota_us";

            File cgroupCpuQuotaFile = new File(cgroupCpuQuotaFilePath);
            if(cgroupCpuQuotaFile.exists()) {
                String cgroupCpuQuotaTxt = new String(FileUtil.readAll(cgroupCpuQuotaFile)).trim();
                // cfs_quota_us is in microseconds, and dropping two digits divides by 100, e.g.
                // 50000 becomes 500. An unlimited quota of "-1" becomes an empty string, fails
                // isLong and is reported as 0.
                cgroupCpuQuotaTxt = cgroupCpuQuotaTxt.substring(0 , cgroupCpuQuotaTxt.length() - 2);

                cgroupCpuQuota = isLong(cgroupCpuQuotaTxt) ? Long.parseLong(cgroupCpuQuotaTxt) : 0L;
            }
            p.put("cgroupCpuQuota", new DecimalValue(cgroupCpuQuota));
        }
    }

    /**
     * Reports whether Long.parseLong accepts the string, so callers fall back to 0 instead of
     * throwing.
     */
    public static boolean isLong(String s) {
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}

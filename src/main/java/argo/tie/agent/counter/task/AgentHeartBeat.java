/*
 * Builds and sends heartbeat packs for the agent's own process and for extra objects registered
 * through addObject. Each alive call first sends a main pack built from Configure, system
 * properties, JMX attributes and a template version file. It then sends every registered pack,
 * tagging datasource packs with the JDBC URL of the matching Hikari or DBCP pool. Static fields
 * hold the registered objects and values worked out once, such as server type, container ids,
 * template version and MBean names, so every instance shares them.
 */
package argo.tie.agent.counter.task;

import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.ObjectPack;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.value.DecimalValue;
import argo.common.util.FileUtil;
import argo.common.util.StringKeyLinkedMap;
import argo.tie.Version;
import argo.tie.agent.Configure;
import argo.tie.agent.ObjTypeDetector;
import argo.tie.agent.connpool.task.BasicDataSourcePoolTask;
import argo.tie.agent.connpool.task.HikariConnPoolTask;
import argo.tie.agent.connpool.task.PoolInfo;
import argo.tie.agent.counter.CounterBasket;
import argo.tie.agent.counter.annotation.Counter;
import argo.tie.agent.netio.data.DataProxy;
import argo.tie.agent.trace.TraceConnPool;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class AgentHeartBeat {
    /**
     * Registered sub-objects keyed by name, read by alive on every heartbeat.
     */
    private static StringKeyLinkedMap<ObjectPack> objects = new StringKeyLinkedMap<ObjectPack>();

    private static String templateVer = null;
    private static String containerGroupId = null;
    private static String containerGroupName = null;

    private static String serverType = null;
    static MBeanServer mbeanServer = null;
    static ObjectName sessionConfObjName = null;
    static ObjectName bootProfiles = null;

    /**
     * Hashes of datasource objects seen by alive. It stays null until the first one is added, so a
     * non-null list always has at least one element.
     */
    static List<Integer> embeddedWasDatasource = null;

    /**
     * Registers or replaces a sub-object to be reported each heartbeat. A null name or the agent's
     * own configured name is ignored. A name already registered with the same type is kept as it
     * is, while the same name with a different type replaces the old pack and drops any tags
     * already put on it.
     */
    public static void addObject(String objType, int objHash, String objName) {
        if (objName == null)
            return;
        if (objName.equals(Configure.getInstance().objName))
            return;
        ObjectPack old = objects.get(objName);
        if (old != null && objType.equals(old.objType))
            return;

        ObjectPack p = new ObjectPack();
        p.objType = objType;
        p.objHash = objHash;
        p.objName = objName;
        objects.put(objName, p);
    }

    /**
     * Records a datasource hash once and ignores duplicates; the list is static, so all instances
     * share it.
     */
    void addDatasourceList(int datasourceName) {
        if (embeddedWasDatasource == null) {
            embeddedWasDatasource = new ArrayList<Integer>();
        }
        if (!embeddedWasDatasource.contains(datasourceName)) {
            embeddedWasDatasource.add(datasourceName);
        }
    }

    @Counter
    public void alive(CounterBasket pw) {
        // The main pack is built before the loop, so the dtsc tag it carries lists only
        // datasources recorded by earlier alive calls.
        DataProxy.sendHeartBeat(getMainObject());

        // send all
        Enumeration<ObjectPack> en = objects.values();
        while (en.hasMoreElements()) {
            ObjectPack p = en.nextElement();

            if ("datasource".equals(p.objType)) {
                if (p.objName.contains("hikari-")) {
                    // Takes the text after the seven-character "hikari-" prefix and drops the last
                    // character, e.g. "x/hikari-main]" gives "main".
                    String poolName = p.objName.substring(p.objName.indexOf("hikari-") + 7, p.objName.length() - 1);
                    String url = null;
                    Map<Integer, PoolInfo> pools = TraceConnPool.getConnPool(HikariConnPoolTask.id);
                    if (pools != null) {
                        for (Map.Entry<Integer, PoolInfo> entry : pools.entrySet()) {
                            PoolInfo poolInfo = entry.getValue();
                            if (poolInfo.dbPoolName != null && poolName.equals(poolInfo.dbPoolName)) {
                                // Appending an empty string turns a null dbUrl into the text
                                // "null".
                                url = poolInfo.dbUrl + "";
                                break;
                            }
                        }
                    }
                    // If no Hikari pools exist or none matches the name, the url tag is put with a
                    // null value.
                    p.tags.put("url", url);

                    addDatasourceList(p.objHash);
                }
                if (p.objName.contains("dbcp-")) {
                    // Unlike the Hikari case, this keeps everything after the five-character
                    // "dbcp-" prefix through to the end.
                    String poolName = p.objName.substring(p.objName.indexOf("dbcp-") + 5, p.objName.length());
                    String url = null;
                    Map<Integer, PoolInfo> pools = TraceConnPool.getConnPool(BasicDataSourcePoolTask.id);
                    if (pools != null) {
                        for (Map.Entry<Integer, PoolInfo> entry : pools.entrySet()) {
                            PoolInfo poolInfo = entry.getValue();
                            if (poolInfo.dbPoolName != null && poolName.equals(poolInfo.dbPoolName)) {
                                url = poolInfo.dbUrl + "";
                                break;
                            }
                        }
                    }
                    p.tags.put("url", url);

                    addDatasourceList(p.objHash);
                }
            }

            DataProxy.sendHeartBeat(p);
        }
    }

    /**
     * Builds the agent's own pack from configuration and runtime lookups. A missing version and IP
     * are filled into Configure on first use and reused later. Server type, container ids,
     * template version and MBean object names are worked out once and cached in static fields.
     * Host and JMX lookups swallow their exceptions, so a pack is always returned, just without
     * the affected fields.
     */
    private ObjectPack getMainObject() {
        Configure conf = Configure.getInstance();
        ObjectPack p = new ObjectPack();
        p.objType = conf.lena_type;
        p.objHash = conf.objHash;
        p.objName = conf.objName;
        Properties properties = Configure.getInstance().property;
        // The agent.user.name property from the agent configuration wins; otherwise the JVM's
        // user.name is used.
        p.userName = properties.getProperty("agent.user.name", System.getProperty("user.name"));
        if (conf.lenaVersion == null || "".equals(conf.lenaVersion)) {
            conf.lenaVersion = Version.getVersion();
        }
        p.version = conf.lenaVersion;
        if (mbeanServer == null) {
            mbeanServer = ManagementFactory.getPlatformMBeanServer();
        }
        try {
            if (conf.lenaIp == null || "".equals(conf.lenaIp)) {
                conf.lenaIp = InetAddress.getLocalHost().getHostAddress();
            }
            // The address is "ip:port" when a service port is set, otherwise just the IP. If the
            // local host cannot be resolved, the address stays unset.
            if (conf.servicePort != null && !conf.servicePort.isEmpty()) {
                p.address = conf.lenaIp + ":" + conf.servicePort;
            } else {
                p.address = conf.lenaIp;
            }
        } catch (UnknownHostException e) {
        }

        // This is decided only once, and only after ObjTypeDetector has set a type; until then the
        // tag is put with null. A non-empty openejb.conf.file property marks an enterprise server.
        if (serverType == null && ObjTypeDetector.objType != null) {
            String openejbConfFile = System.getProperty("openejb.conf.file", "");
            if ("embeddedTomcat".equals(ObjTypeDetector.objType)) {
                serverType = "EMBEDDED_TOMCAT";
                conf.isEntertiseEdition = true;
            } else {
                serverType = openejbConfFile.isEmpty() ? "STANDARD_APPLICATION_SERVER"
                        : "ENTERPRISE_APPLICATION_SERVER";
            }

        }
        p.tags.put("serverType", serverType);

        String endpointAddr = Configure.getInstance().endpoint_addr;
        if (endpointAddr != null && !endpointAddr.isEmpty()) {
            p.tags.put("endpointAddr", endpointAddr);
        }

        if (containerGroupId == null) {
            containerGroupId = System.getProperty("container.id", "");
        }
        if (!containerGroupId.isEmpty()) {
            p.tags.put("containerGroupId", containerGroupId);
        }

        if (containerGroupName == null) {
            containerGroupName = Configure.getInstance().container_group_name;
        }
        // hostName is tagged only for hosts that belong to a container group.
        if (!containerGroupName.isEmpty()) {
            p.tags.put("containerGroupName", containerGroupName);

            String hostname = conf.lena_hostname;
            if (hostname != null && !hostname.isEmpty()) {
                p.tags.put("hostName", hostname);
            }
        }

        if (serverType != null && serverType.equals("EMBEDDED_TOMCAT")) {
            // Packs the alert-related settings into one string of name:value pairs separated by
            // "/".
            String setting = "oom:" + conf.enable_send_oom_alert_info + "/stuck:" + conf.enable_send_stuckthread_alert_info + "/fullgc:" + conf.enable_send_fullgc_alert_info + "/exc:" +
                    conf.enable_send_exception_alert_info + "/exc.ptr:" + conf.hook_exception_class_patterns + "/exc.ex.ptr:" + conf.hook_exception_exclude_class_patterns + "/exc.full:"
                    + conf.profile_fullstack_hooked_exception_enabled + "/exc.full.line:" + conf.profile_fullstack_max_lines;
            p.tags.put("eventSettings", setting);

            if (embeddedWasDatasource!=null){
                String datasource = "";
                // For hashes 3 and 7 this builds ";3;7", and substring(1) drops the leading
                // separator to give "3;7".
                for (int dtsc: embeddedWasDatasource) {
                    datasource += ";"+dtsc;
                }
                p.tags.put("dtsc", datasource.substring(1));
            }
            try {
                if (mbeanServer != null && bootProfiles == null) {
                    bootProfiles = new ObjectName("Lena:type=boot,name=environment");
                }
                if (mbeanServer != null && bootProfiles != null) {
                    Object profiles = mbeanServer.getAttribute(bootProfiles, "profiles");
                    p.tags.put("bootProfiles", profiles.toString().replace("profiles =",""));
                }
            } catch(Exception e) {
            }
        }

        // The version file is read once, relative to the working directory. A missing file caches
        // an empty string, so the check is not repeated and no tag is sent.
        if (templateVer == null) {
            String templateVerFilePath = "./lena-template.ver";
            File tempFile = new File(templateVerFilePath);
            if (tempFile.exists()) {
                templateVer = new String(FileUtil.readAll(tempFile));
            } else {
                templateVer = "";
            }
        }
        if (!templateVer.isEmpty()) {
            p.tags.put("templateVer", templateVer);
        }

        try {
            if (mbeanServer != null && sessionConfObjName == null) {
                sessionConfObjName = new ObjectName("Zodiac:type=Monitor,name=confMonitor");
            }
            if (mbeanServer != null && sessionConfObjName != null) {
                Object primaryInfo = mbeanServer.getAttribute(sessionConfObjName, "primary.info");
                Object secondaryInfo = mbeanServer.getAttribute(sessionConfObjName, "secondary.info");
                // Session tags are added only when both attributes exist, with their "name ="
                // prefixes stripped and surrounding whitespace trimmed.
                if (primaryInfo != null && secondaryInfo != null) {
                    p.tags.put("sessionPrimaryInfo", primaryInfo.toString().replaceAll("primary.info =", "").trim());
                    p.tags.put("sessionSecondaryInfo", secondaryInfo.toString().replaceAll("secondary.info =", "").trim());
                }
            }
        } catch (Exception e) {
        }

        return p;
    }

    /**
     * Tomcat 시작시간 가져오는 함수
     */
    @Counter
    public void startTime(CounterBasket pw) {
        // getStartTime gives the JVM start time in milliseconds since the epoch, which is sent as
        // a realtime counter.
        RuntimeMXBean mbean = ManagementFactory.getRuntimeMXBean();
        PerfCounterPack p = pw.getPack(TimeTypeEnum.REALTIME);
        p.put("serverStartTime", new DecimalValue(mbean.getStartTime()));
    }

}

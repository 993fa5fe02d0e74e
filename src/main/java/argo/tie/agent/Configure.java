/*
 * Builds one shared settings object on the first getInstance. The constructor loads the
 * properties, then fills each setting field through getValue, getBoolean or getInt, so every
 * setting gets the same trimming and defaulting. objHash is derived from objName right after the
 * name is resolved, so at construction it matches the final name. The flags under the
 * runtime-state comment and the two setters change values after construction, and the file is
 * never rewritten.
 */
package argo.tie.agent;

import argo.common.util.FileUtil;
import argo.common.util.HashUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

/**
 * The agent's settings, read once from the file named by the system property argo.config
 * (default argo.conf in the working directory); a missing file gives the defaults. Each setting is
 * read under its field's name, but for objName, read under obj_name.
 */
public class Configure {
    private static Configure instance = null;

    /**
     * synchronized so that two threads calling it first cannot build two instances; every later
     * call returns the same object.
     */
    public static synchronized Configure getInstance() {
        if (instance == null) {
            // Construction reads the file and resolves the host name, so the first call can take
            // longer than later ones.
            instance = new Configure();
        }
        return instance;
    }

    /**
     * Kept public after loading, so any key in the file can be read raw, including keys that have
     * no field.
     */
    public Properties property = new Properties();

    public String objName;
    public int objHash;
    public String lena_type;
    public String lenaVersion;
    public String lenaIp;
    public String servicePort;
    public String endpoint_addr;
    public String container_group_name;
    public String lena_hostname;

    public boolean enable_realtime_counter;
    public boolean enable_send_oom_alert_info;
    public boolean enable_send_stuckthread_alert_info;
    public boolean enable_send_fullgc_alert_info;
    public boolean enable_send_exception_alert_info;
    public String hook_exception_class_patterns;
    public String hook_exception_exclude_class_patterns;
    public boolean profile_fullstack_hooked_exception_enabled;
    public int profile_fullstack_max_lines;

    public int block_bulk_data_count;
    public String block_bulk_data_exceptional_uri;
    public int peak_control_avg_duration;
    public int service_control_elapsed_time_limit;
    public int custom_event_tag_key_count_limit;
    public boolean session_performance_monitoring;
    public boolean debug_agent_log;
    public String hook_apicall_patterns;

    public String net_collector_ip;
    public int net_collector_udp_port;
    public int net_collector_tcp_port;

    // Runtime state, not settings.
    public boolean isEntertiseEdition = false;
    public boolean isExclusiveEdition = false;
    public boolean longTxActionReset = false;
    public boolean dbConnActionReset = false;
    public boolean reqFullActionReset = false;
    public boolean peakControlActionReset = false;

    private Configure() {
        InputStream in = null;
        try {
            in = new FileInputStream(System.getProperty("argo.config", "argo.conf"));
            // Keys must match exactly, case included.
            property.load(in);
        } catch (IOException e) {
            // no file: the defaults
        } finally {
            // Also runs when opening failed and in is still null; close ignores anything that is
            // not AutoCloseable.
            FileUtil.close(in);
        }

        // The default joins the host name and Logger.INSTANCE_NAME: host web01 and an instance
        // name of tomcat1 would give /web01/tomcat1.
        objName = getValue("obj_name", "/" + getHostName() + "/" + Logger.INSTANCE_NAME);
        // A CRC-32 of the name, so agents with the same objName share objHash, and changing
        // obj_name changes the hash.
        objHash = HashUtil.hash(objName);
        lena_type = getValue("lena_type", "tomcat");
        lenaVersion = getValue("lenaVersion", "");
        lenaIp = getValue("lenaIp", "");
        servicePort = getValue("servicePort", "");
        endpoint_addr = getValue("endpoint_addr", "");
        container_group_name = getValue("container_group_name", "");
        lena_hostname = getValue("lena_hostname", "");

        enable_realtime_counter = getBoolean("enable_realtime_counter", true);
        enable_send_oom_alert_info = getBoolean("enable_send_oom_alert_info", true);
        enable_send_stuckthread_alert_info = getBoolean("enable_send_stuckthread_alert_info", true);
        enable_send_fullgc_alert_info = getBoolean("enable_send_fullgc_alert_info", true);
        enable_send_exception_alert_info = getBoolean("enable_send_exception_alert_info", true);
        hook_exception_class_patterns = getValue("hook_exception_class_patterns", "");
        hook_exception_exclude_class_patterns = getValue("hook_exception_exclude_class_patterns", "");
        profile_fullstack_hooked_exception_enabled = getBoolean("profile_fullstack_hooked_exception_enabled", false);
        profile_fullstack_max_lines = getInt("profile_fullstack_max_lines", 0);

        block_bulk_data_count = getInt("block_bulk_data_count", 0);
        block_bulk_data_exceptional_uri = getValue("block_bulk_data_exceptional_uri", "");
        peak_control_avg_duration = getInt("peak_control_avg_duration", 30);
        service_control_elapsed_time_limit = getInt("service_control_elapsed_time_limit", 0);
        custom_event_tag_key_count_limit = getInt("custom_event_tag_key_count_limit", 10);
        session_performance_monitoring = getBoolean("session_performance_monitoring", false);
        debug_agent_log = getBoolean("debug_agent_log", false);
        hook_apicall_patterns = getValue("hook_apicall_patterns", "");

        net_collector_ip = getValue("net_collector_ip", "127.0.0.1");
        net_collector_udp_port = getInt("net_collector_udp_port", 6100);
        // Both ports default to 6100, and setting one leaves the other at its own value.
        net_collector_tcp_port = getInt("net_collector_tcp_port", 6100);
    }

    /**
     * Overrides the value read from the file, in memory only.
     */
    public void setBlockBulkDataCount(int count) {
        block_bulk_data_count = count;
    }

    public void setBlockBulkDataExceptionalUri(String uri) {
        block_bulk_data_exceptional_uri = uri;
    }

    private String getValue(String key, String def) {
        // Trims both the stored value and the default. Properties keeps trailing spaces, so "true
        // " still parses as true after trimming.
        return property.getProperty(key, def).trim();
    }

    private boolean getBoolean(String key, boolean def) {
        // Any text other than true, case ignored, gives false, so yes or 1 turns a default-true
        // setting off.
        return Boolean.parseBoolean(getValue(key, String.valueOf(def)));
    }

    private int getInt(String key, int def) {
        // A value that does not parse falls back to the default: peak_control_avg_duration=abc
        // gives 30, and so does a key with an empty value, because "" fails parseInt.
        try {
            return Integer.parseInt(getValue(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }
}

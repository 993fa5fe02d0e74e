package argo.tie.agent;

/**
 * The kind of host the agent runs in ("tomcat" or "embeddedTomcat"); null until it is known.
 */
public class ObjTypeDetector {
    public static String objType = null;
}

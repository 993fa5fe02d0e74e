package argo.tie.agent;

/**
 * The kind of host the agent runs in ("tomcat" or "embeddedTomcat"); null until it is known.
 */
public class ObjTypeDetector {
    public static String objType = null;

    /**
     * Called with each class the JVM loads (its internal name); Tomcat's Bootstrap gives "tomcat",
     * the embedded Tomcat class "embeddedTomcat". The first one seen stays.
     */
    public static void check(String className) {
        // Once set it is kept, so later classes cannot change it.
        if (objType != null)
            return;
        if ("org/apache/catalina/startup/Bootstrap".equals(className)) {
            objType = "tomcat";
        } else if ("org/apache/catalina/startup/Tomcat".equals(className)) {
            objType = "embeddedTomcat";
        }
    }
}

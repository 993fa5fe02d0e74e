package argo.tie;

public class Version {
    /**
     * The Implementation-Version of the agent jar's manifest; null when not run from the jar.
     */
    public static String getVersion() {
        // Read from this class's package, so the manifest entry must cover that package.
        return Version.class.getPackage().getImplementationVersion();
    }
}

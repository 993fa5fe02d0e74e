package argo.tie.agent.trace;

/**
 * What a hooked method's entry knows of its call: the hooked class's name.
 */
public class HookArgs {
    /**
     * Set by TraceMain.apiCall to the class name the hooked method passed in.
     */
    public String className;
}

package argo.common.data.pack;

import java.io.Serializable;

/**
 * Base of what the agent and the collector send each other, Java-serialized.
 */
public abstract class Pack implements Serializable {
    /**
     * Kept at 1L here and in every subclass; both ends must load the same class shapes.
     */
    private static final long serialVersionUID = 1L;
}

package argo.common.data.value;

import java.io.Serializable;

/**
 * Base of the values carried in packs; each value's toString shows its content.
 */
public abstract class Value implements Serializable {
    /**
     * Fixed at 1L; each subclass declares its own serialVersionUID as well.
     */
    private static final long serialVersionUID = 1L;
}

package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An attribute for an user.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Attribute implements Comparable<Attribute> {
    private String id;

    private String value;

    private boolean nil;

    /**
     * String representation of this attribute.
     */
    @Override
    public String toString() {
        return id + "->" + value;
    }

    /**
     * Compare Attributes using their {@link #id}.
     */
    @Override
    public int compareTo(Attribute o) {
        // Sorting needs an id on both sides. A null id throws instead of being ordered first or
        // last, so sorted views of attributes fail on an attribute without one.
        if (id == null || o.id == null) {
            throw new IllegalStateException("Cannot compare invalid Attributes.");
        }
        return id.compareTo(o.id);
    }
}

package com.taldezo.iam.plugin.framework.infrastructure.yaml.util;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.NodeTuple;
import org.snakeyaml.engine.v2.representer.BaseRepresenter;

/**
 * Incrementally brings together a list of node tuples to be represented, based upon the current
 * representer.
 */
public final class NodeTupleCollector {

    private final BaseRepresenter representer;
    private final List<NodeTuple> nodeTuples = new ArrayList<>();

    /**
     * Create a new collector based upon the given representer.
     *
     * @param representer the representer
     */
    public NodeTupleCollector(BaseRepresenter representer) {
        this.representer = representer;
    }

    /**
     * Returns an immutable list of the added node tuples.
     *
     * @return the collected tuples
     */
    public List<NodeTuple> getNodeTuples() {
        // Returns a snapshot, so tuples added after this call never appear in a list already
        // handed out.
        return List.copyOf(nodeTuples);
    }

    /**
     * Represents the key-value pair and adds it to the list of nodes.
     *
     * @param key the key of the node tuple
     * @param value the value of the node tuple
     */
    public void addTuple(@NonNull String key, Object value) {
        final Node keyNode = representer.represent(key);
        // A value that is already a Node is used as is rather than represented again, so callers
        // can pass prebuilt subtrees.
        Node entryNode = (value instanceof Node nodeValue) ? nodeValue : representer.represent(value);
        // Tuples keep insertion order; a repeated key is not detected and both tuples are kept.
        nodeTuples.add(new NodeTuple(keyNode, entryNode));
    }
}

/*
 * Walks plugin configurations breadth-first from one or more roots, asking the scope for the next
 * configurations of each one as it is returned. An identity set records every configuration ever
 * queued, so each is returned at most once even with cycles.
 */
package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A breadth-first walker through a configuration subtree.
 * Can handle cycles.
 */
public final class SubtreeWalker implements Iterator<MutablePluginConfiguration> {

    private final Set<PluginConfiguration> seen = Sets.newIdentityHashSet();
    private final Deque<MutablePluginConfiguration> nexts = new ArrayDeque<>();
    private final SubtreeWalkerScope scope;

    public SubtreeWalker(PluginConfiguration root, SubtreeWalkerScope scope) {
        this.scope = scope;
        // Roots must be MutablePluginConfiguration instances, or this cast throws
        // ClassCastException.
        addNext((MutablePluginConfiguration) root);
    }

    public SubtreeWalker(Collection<PluginConfiguration> roots, SubtreeWalkerScope scope) {
        this.scope = scope;
        // Duplicate roots are queued once; an empty collection gives a walker that has nothing to
        // return.
        for (PluginConfiguration root : roots) {
            addNext((MutablePluginConfiguration) root);
        }
    }

    @Override
    public boolean hasNext() {
        return !nexts.isEmpty();
    }

    @Override
    public MutablePluginConfiguration next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        MutablePluginConfiguration next = nexts.removeFirst();
        // Children are queued only when their parent is returned, so the scope is consulted
        // lazily.
        fillNexts(next);
        return next;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private void fillNexts(MutablePluginConfiguration current) {
        scope.getNexts(current).forEach(this::addNext);
    }

    private void addNext(MutablePluginConfiguration configuration) {
        // Identity, not equals, decides what was already seen.
        if (seen.add(configuration)) {
            nexts.addLast(configuration);
        }
    }

}

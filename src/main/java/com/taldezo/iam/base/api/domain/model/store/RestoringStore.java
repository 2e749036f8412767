package com.taldezo.iam.base.api.domain.model.store;

/**
 * A store supporting {@link #restore(Object)}.
 *
 * @param <E> The persistent form of the entity
 * @param <I> The type of the identity
 */
public interface RestoringStore<E, I, S> extends Store<E, I, S> {

    /**
     * Restore the latest version of the entity.
     * The entity is restored regardless whether it has been deleted or not.
     *
     * @param identity The identity of the entity to restore
     *
     * @return true if there was something to restore (e.g. version history of the object, ...)
     */
    boolean restore(I identity);
}

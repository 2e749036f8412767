/*
 * Converts between PersistentUser and one other type, fixed when the instance is made through
 * create, by passing both directions to Adapter.adapt.
 */
package com.taldezo.iam.common.infrastructure.adapt;

import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.service.adapt.PersistentUserAdapter;

public final class PersistentUserAdapterImpl<T> implements PersistentUserAdapter<T> {

    private final Class<? extends T> otherClass;

    private PersistentUserAdapterImpl(Class<? extends T> otherClass) {
        this.otherClass = otherClass;
    }

    public static <T> PersistentUserAdapter<T> create(Class<? extends T> otherClass) {
        return new PersistentUserAdapterImpl<>(otherClass);
    }

    @Override
    public T to(PersistentUser user) {
        // The cast is unchecked and relies on Adapter producing an instance of otherClass.
        return (T) Adapter.adapt(user).to(otherClass);
    }

    @Override
    public PersistentUser from(T other) {
        // This direction always targets PersistentUser, so otherClass is not used here.
        return Adapter.adapt(other).to(PersistentUser.class);
    }
}

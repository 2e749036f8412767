package com.taldezo.iam.publicselfservice.domain.model.mtan;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * User that can be used in public self-service.
 *
 * It combines an optional mTAN and the user from the user store.
 */
public class PublicSelfServiceUserWithMtan {
    /**
     * Both values come from providers that are queried on every getter call. They are not captured
     * at construction, so each call can see the current user and mTAN.
     */
    private final Provider<PublicSelfServiceUser> user;
    private final Provider<Optional<MtanItem>> mtanItem;

    /**
     * Constructor.
     *
     * @param user         the public self-service user
     * @param mtanItem the mTAN values
     */
    @Inject
    public PublicSelfServiceUserWithMtan(Provider<PublicSelfServiceUser> user, Provider<Optional<MtanItem>> mtanItem) {
        this.user = user;
        this.mtanItem = mtanItem;
    }

    public boolean isPublicSelfServiceAllowed() {
        return user.get().isPublicSelfServiceAllowed();
    }

    public UserIdentity getIdentity() {
        return user.get().getIdentity();
    }

    public Optional<MtanItem> getMtanItem() {
        return mtanItem.get();
    }
}

/*
 * Domain view over a persisted account link record. It exposes the record's id, username and
 * provider id, building the typed id values from the underlying data on each call.
 */
package com.taldezo.iam.common.domain.model.accountlink;

import com.taldezo.iam.common.domain.model.accountlink.persistence.AccountLinkData;
import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.google.common.base.MoreObjects;

import lombok.EqualsAndHashCode;

/**
 * Equality and hash code depend only on the wrapped data object's own equals and hashCode.
 */
@EqualsAndHashCode
public final class AccountLink {
    private final AccountLinkData data;

    public static AccountLink accountLink(AccountLinkData data) {
        return new AccountLink(data);
    }

    /**
     * Private, so instances come only from the accountLink factory.
     */
    private AccountLink(AccountLinkData data) {
        this.data = data;
    }

    public AccountLinkId id() {
        return AccountLinkId.accountLinkId(data.getId());
    }

    public String username() {
        return data.getUsername();
    }

    public ProviderId providerId() {
        return ProviderId.providerId(data.getProviderId());
    }

    @Override
    public String toString() {
        // Only the id is printed, so the username does not appear in the output.
        return MoreObjects.toStringHelper(this)
                .add("id", id().id())
                .toString();
    }
}

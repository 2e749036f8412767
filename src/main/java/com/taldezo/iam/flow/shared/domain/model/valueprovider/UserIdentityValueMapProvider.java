package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.UserIdentityValueMapProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Provides the values {@code user-id} and {@code provided-username} of the known user identity and, if available,
 * {@code username-to-propagate} and {@code representer-user-id}.
 * <p>
 * Note that this is in contrast to e.g. {@link UserDataEditValuesProvider} which provide values for user-specifc
 * changes which have been made in the current flow.
 *
 * @see UserIdentityValueMapProviderConfig
 */
@LogicForConfig(UserIdentityValueMapProviderConfig.class)
public final class UserIdentityValueMapProvider implements ValueMapProvider {

    private final Provider<PrincipalInfo> userInfo;
    private final Provider<Optional<UsernameToPropagate>> usernameToPropagate;

    @Inject
    public UserIdentityValueMapProvider(Provider<PrincipalInfo> userInfo,
                                        Provider<Optional<UsernameToPropagate>> usernameToPropagate) {
        this.userInfo = userInfo;
        this.usernameToPropagate = usernameToPropagate;
    }

    @Override
    public Map<String, Object> provideValueMap() {
        final Optional<UserIdentity> identity = userInfo.get().getKnownIdentity();
        // Without a known identity no keys are provided at all; username-to-propagate is then left
        // out even if it is present.
        if (identity.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<String, Object> map = new HashMap<>();
        map.put("user-id", identity.get().id().getValue());
        map.put("provided-username", identity.get().providedUsername().getValue());
        // Optional entries are only added when present, so consumers must handle their keys being
        // absent.
        usernameToPropagate.get().ifPresent(name -> map.put("username-to-propagate", name.value()));
        identity.get().representerId().ifPresent(id -> map.put("representer-user-id", id.value()));
        // Map.copyOf returns an unmodifiable map and throws NullPointerException if any value is
        // null, e.g. a null id value.
        return Map.copyOf(map);
    }
}

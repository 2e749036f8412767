/*
 * Derives roles by splitting a string from an injected ValueProvider on a separator and parsing
 * each piece with Role.parseRole. Both the string and the separator are fetched through Providers
 * on every call.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.StringBasedRoleProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@LogicForConfig(StringBasedRoleProviderConfig.class)
public class StringBasedRoleProvider implements RoleProvider {

    private final Provider<ValueProvider<String>> valueProvider;
    private final Provider<String> separator;

    @Inject
    public StringBasedRoleProvider(Provider<ValueProvider<String>> valueProvider, Provider<String> separator) {
        this.valueProvider = valueProvider;
        this.separator = separator;

    }

    @Override
    public Set<Role> provideRoles(UserIdentity userId) {
        // A null value gives an empty set; the value is fetched again below, so the provider is
        // asked twice per call.
        if (valueProvider.get().getValue() == null) {
            return Collections.emptySet();
        }

        // the separator is matched literally, not as a regular expression
        final String simpleSeparator = Pattern.quote(separator.get());
        // Pieces are trimmed and blanks dropped before parsing, and the set removes duplicates.
        // For "admin, ,user" with separator ",", the middle piece trims to null and is skipped,
        // leaving admin and user.
        return Pattern.compile(simpleSeparator)
                .splitAsStream(valueProvider.get().getValue())
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .map(Role::parseRole)
                .collect(Collectors.toSet());
    }
}

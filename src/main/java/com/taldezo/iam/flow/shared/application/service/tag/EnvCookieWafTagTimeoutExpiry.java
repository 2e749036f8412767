/*
 * Decides whether a flow tag's WAF timeout has run out by reading the roles from the environment
 * cookie of the current request. A tag counts as expired when no role carries the internal name
 * that the timeout starter gave its credential, which is the starter's prefix joined to the tag
 * name.
 */
package com.taldezo.iam.flow.shared.application.service.tag;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.gateway.WafSettings;
import com.taldezo.iam.core.misc.util.airlock.AirlockEnvCookie;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.domain.model.tag.WafTagTimeoutExpiry;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

public final class EnvCookieWafTagTimeoutExpiry implements WafTagTimeoutExpiry {

    private final Optional<WafSettings> wafConfig;
    private final HttpServletRequest request;

    @Inject
    public EnvCookieWafTagTimeoutExpiry(Optional<WafSettings> wafConfig, HttpServletRequest request) {
        this.wafConfig = wafConfig;
        this.request = request;
    }

    @Override
    public boolean isExpired(TagName tagName) {
        // Without WAF settings there is no cookie prefix to read roles with, so every tag is
        // reported as expired.
        if (wafConfig.isEmpty()) {
            return true; // cannot find the lifetime, so assume it is expired
        }

        // With no roles found, noneMatch returns true, so the tag also counts as expired.
        return rolesFromEnvCookie(wafConfig.get()).stream()
                .map(Role::getRoleName)
                .noneMatch(roleNameIsInternalRoleFromTag(tagName));
    }

    private Collection<Role> rolesFromEnvCookie(WafSettings wafConfiguration) {
        return AirlockEnvCookie.rolesOrEmpty(request, wafConfiguration.getEnvironmentCookiePrefix());
    }

    /**
     * Exact string equality: for tag ABC only the role _INT_IAM_TAG_ABC matches, and no prefix or
     * case variant does.
     */
    private static Predicate<String> roleNameIsInternalRoleFromTag(TagName tagName) {
        return rolename -> Objects.equals(
                rolename, ControlCookieTagTimeoutStarter.INT_TIMEOUT_TAG_PREFIX + tagName.name()
        );
    }
}

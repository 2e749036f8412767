/*
 * Turns the presence of a named tag in the user session into at most one WAF credential.
 * getCredentials finds the first session tag whose name equals the configured one, and
 * createCredential builds the credential from it. The credential is named from configuration or,
 * failing that, from the tag. Its idle timeout and lifetime are each resolved separately: a
 * configured value wins, ignoreTagTimeouts leaves it unset, and otherwise the value is taken from
 * the tag.
 */
package com.taldezo.iam.login.domain.model.targetapp;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredential;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialIdleTimeout;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialLifetime;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialTimeout;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.login.application.configuration.targetapp.TagBasedGatewayRoleConfig;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * {@link WafCredentialProvider} implementation which creates at most <em>one</em> {@link
 * WafCredential} (<code>wafCredentialName</code>) based on the existence of a tag with the configured name
 * (<code>tagName</code>) in the user session.
 */
@LogicForConfig(TagBasedGatewayRoleConfig.class)
public final class TagWafCredentialProvider implements WafCredentialProvider {

    /**
     * Fluent accessors make reads look like config.tagName() and config.ignoreTagTimeouts().
     * builder(tagName) returns a builder that already holds the defaults, so callers only set what
     * differs.
     */
    @Accessors(fluent = true)
    @Getter
    @AllArgsConstructor
    @Builder(toBuilder = true, builderMethodName = "")
    public static final class TagWafCredentialProviderConfiguration {

        private final TagName tagName;

        private final Optional<String> wafCredentialName;
        private final Optional<WafCredentialLifetime> lifetime;
        private final Optional<WafCredentialIdleTimeout> idleTimeout;
        /**
         * Consulted only for a timeout the configuration leaves empty: when true, that timeout
         * stays unset instead of being taken from the tag.
         */
        private final boolean ignoreTagTimeouts;

        /**
         * Fills in the defaults: all optionals empty and the flag false.
         */
        private TagWafCredentialProviderConfiguration(final TagName tagName) {
            this.tagName = tagName;
            this.wafCredentialName = Optional.empty();
            this.lifetime = Optional.empty();
            this.idleTimeout = Optional.empty();
            this.ignoreTagTimeouts = false;
        }

        public static TagWafCredentialProviderConfigurationBuilder
        builder(final TagName tagName) {

            // Starting from toBuilder on a default instance means unset optional fields are
            // Optional.empty rather than the null a plain Lombok builder would leave.
            return new TagWafCredentialProviderConfiguration(tagName).toBuilder();
        }

    }

    private final TagWafCredentialProviderConfiguration
        config;

    private final UserSession
        userSession;

    @Inject
    public TagWafCredentialProvider(
        final TagWafCredentialProviderConfiguration config,
        final UserSession                           userSession) {

        this.config = config;
        this.userSession = userSession;
    }

    @Override
    public List<WafCredential> getCredentials() {
        // Only the first matching tag counts, in the order getTags returns them. No match gives an
        // empty list, and a match gives a one-element list; either way the list is unmodifiable.
        return this.userSession.getTags()
            .stream()
            .filter(this::isTagWithConfiguredName)
            .findFirst()
            .map(this::createCredential)
            .stream()
            .toList();
    }

    private WafCredential
    createCredential(
        final Tag tag) {

        // One extractor serves both timeout lookups for this tag.
        final var tagTimeoutExtractor = new TagTimeoutExtractor(tag);
        // The configured name takes precedence. With no name configured and a tag named "vip", the
        // credential is called "vip".
        return WafCredential
            .builder(this.config.wafCredentialName().orElse(tag.name().name()))
            .credentialTimeout(WafCredentialTimeout.wafCredentialTimeout(idleTimeout(tagTimeoutExtractor),
                lifetime(tagTimeoutExtractor)))
            .build();
    }

    /**
     * Trace: a configured idle timeout of 300 s is returned whatever the flag says. If none is
     * configured and the flag is true, the result is empty. If none is configured and the flag is
     * false, the tag's value is used.
     */
    private Optional<WafCredentialIdleTimeout> idleTimeout(final TagTimeoutExtractor tagTimeoutExtractor) {
        final Optional<WafCredentialIdleTimeout> idleTimeoutFromConfig = this.config.idleTimeout();
        if (idleTimeoutFromConfig.isPresent()) {
            return idleTimeoutFromConfig;
        } else if (this.config.ignoreTagTimeouts()) {
            return Optional.empty();
        }
        return tagTimeoutExtractor.idleTimeoutFromTag();
    }

    /**
     * Resolved independently of the idle timeout, so a credential may get its lifetime from
     * configuration and its idle timeout from the tag.
     */
    private Optional<WafCredentialLifetime> lifetime(final TagTimeoutExtractor tagTimeoutExtractor) {
        final Optional<WafCredentialLifetime> lifetimeFromConfig = this.config.lifetime();
        if (lifetimeFromConfig.isPresent()) {
            return lifetimeFromConfig;
        } else if (this.config.ignoreTagTimeouts()) {
            return Optional.empty();
        }
        return tagTimeoutExtractor.lifetimeFromTag();
    }

    private boolean
    isTagWithConfiguredName(final Tag tag) {

        // Matches by TagName equality against the single configured name.
        return tag.name().equals(this.config.tagName());
    }

}

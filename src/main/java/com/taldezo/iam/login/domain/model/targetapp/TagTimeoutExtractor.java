/*
 * Reads WAF credential lifetime and idle timeout values out of a flow tag. Each lookup narrows the
 * tag to TagImpl, takes its optional tag timeout and then narrows that timeout to a concrete kind.
 * If any step finds nothing, the result is empty instead of a value.
 */
package com.taldezo.iam.login.domain.model.targetapp;

import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialIdleTimeout;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialLifetime;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.api.domain.model.tag.TagTimeout;
import com.taldezo.iam.flow.domain.model.tag.TagIdleTimeoutLength;
import com.taldezo.iam.flow.domain.model.tag.TagImpl;
import com.taldezo.iam.flow.domain.model.tag.TagLifetime;
import com.taldezo.iam.flow.domain.model.tag.TagLifetimeLength;
import com.taldezo.iam.flow.domain.model.tag.TagWafTimeout;

import java.util.Optional;
import java.util.function.Function;

/**
 * Helper class to extract timeout information from a tag.
 */
final class TagTimeoutExtractor {

    private final Tag tag;

    TagTimeoutExtractor(Tag tag) {
        this.tag = tag;
    }

    Optional<WafCredentialLifetime> lifetimeFromTag() {
        return timeout(TagTimeoutExtractor::lifetimeFromTagTimeout);
    }

    Optional<WafCredentialIdleTimeout> idleTimeoutFromTag() {
        return timeout(TagTimeoutExtractor::idleTimeoutFromTagTimeout);
    }

    /**
     * Shared chain for both lookups: each flatMap stops on empty, so a tag that is not a TagImpl
     * or has no timeout gives empty before timeoutFinder runs.
     */
    private <T> Optional<T> timeout(Function<TagTimeout, Optional<T>> timeoutFinder) {
        return maybeOfClass(tag, TagImpl.class)
                .flatMap(TagImpl::getTagTimeout)
                .flatMap(timeoutFinder);
    }

    @SuppressWarnings("deprecation")
    private static Optional<WafCredentialLifetime> lifetimeFromTagTimeout(TagTimeout tagTimeout) {
        Optional<TagLifetime> tagLifetime = maybeOfClass(tagTimeout, TagLifetime.class);
        // A TagLifetime comes first; its lifetime length is turned into a Duration and wrapped as
        // a credential lifetime.
        if (tagLifetime.isPresent()) {
            return tagLifetime
                    .map(t -> WafCredentialLifetime.lifetime(t.getLifetime().duration()));
        }
        // Otherwise it falls back to a TagWafTimeout, whose lifetime is itself optional, so this
        // branch can also give empty.
        return maybeOfClass(tagTimeout, TagWafTimeout.class)
                .flatMap(TagWafTimeout::lifetime)
                .map(TagLifetimeLength::duration)
                .map(WafCredentialLifetime::lifetime);
    }

    @SuppressWarnings("deprecation")
    private static Optional<WafCredentialIdleTimeout> idleTimeoutFromTagTimeout(TagTimeout tagTimeout) {
        // The idle timeout is looked up only through TagWafTimeout, since unlike the lifetime
        // there is no TagLifetime branch here.
        return maybeOfClass(tagTimeout, TagWafTimeout.class)
                .flatMap(TagWafTimeout::idleTimeout)
                .map(TagIdleTimeoutLength::duration)
                .map(WafCredentialIdleTimeout::idleTimeout);
    }

    private static <C extends S, S> Optional<C> maybeOfClass(S instance, Class<C> clazz) {
        // The test asks whether the requested class is assignable to the instance's runtime class;
        // if it passes the instance is cast, otherwise empty lets the callers' Optional chains
        // stop.
        if (instance.getClass().isAssignableFrom(clazz)) {
            return Optional.of(clazz.cast(instance));
        } else {
            return Optional.empty();
        }
    }
}

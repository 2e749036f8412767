/*
 * Immutable answer to a token introspection, built only through two builders.
 * inactiveTokenResult() yields a result with active false and every other field empty, null or
 * zero. activeTokenResult() collects token details through fluent setters and builds a result with
 * active true. The private constructors turn nullable inputs into Optionals and an immutable scope
 * set.
 */
package com.taldezo.iam.oauth2.application.service.introspection;

import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenBinding;
import com.google.common.collect.ImmutableSet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import lombok.Setter;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Represents the format of an introspection result.
 */
@Value
public class TokenIntrospectionResult {
    boolean active;
    // set for valid tokens
    String clientId;
    String subject;
    Set<String> scopes;
    /**
     * Empty when the token carries no expiry; generationDate has no such form and is 0 when unset.
     */
    Optional<Long> expiryDate;
    long generationDate;
    Optional<OAuth2TokenBinding> tokenBinding;

    private TokenIntrospectionResult() {
        this.active = false;
        this.clientId = null;
        this.subject = null;
        this.scopes = ImmutableSet.of();
        this.expiryDate = Optional.empty();
        this.generationDate = 0;
        this.tokenBinding = Optional.empty();
    }

    private TokenIntrospectionResult(String clientId, String subject, Set<String> scopes, long generationDate,
                                     @Nullable Long expiryDate, @Nullable OAuth2TokenBinding tokenBinding) {
        this.active = true;
        this.generationDate = generationDate;
        this.expiryDate = Optional.ofNullable(expiryDate);
        this.clientId = clientId;
        this.subject = subject;
        this.scopes = asImmutableSet(scopes);
        this.tokenBinding = Optional.ofNullable(tokenBinding);
    }

    /**
     * Copies the caller's set, so later changes to it do not reach the result; null becomes an
     * empty set, as in the inactive case.
     */
    private static ImmutableSet<String> asImmutableSet(Set<String> scopes) {
        if (scopes == null) {
            return ImmutableSet.of();
        }
        return ImmutableSet.copyOf(scopes);
    }

    @SuppressFBWarnings(justification = "generated code")
    public static InactiveTokenResultBuilder inactiveTokenResult() {
        return new InactiveTokenResultBuilder();
    }

    @SuppressFBWarnings(justification = "generated code")
    public static ActiveTokenResultBuilder activeTokenResult() {
        return new ActiveTokenResultBuilder();
    }

    @SuppressFBWarnings(justification = "generated code")
    public static class InactiveTokenResultBuilder {

        @SuppressFBWarnings(justification = "generated code")
        InactiveTokenResultBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public TokenIntrospectionResult build() {
            return new TokenIntrospectionResult();
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "TokenIntrospectionResult.InactiveTokenResultBuilder()";
        }
    }

    @SuppressFBWarnings(justification = "generated code")
    @Setter
    @Accessors(chain = true, fluent = true)
    public static class ActiveTokenResultBuilder {

        @SuppressFBWarnings(justification = "generated code")
        private String clientId;
        @SuppressFBWarnings(justification = "generated code")
        private String subject;
        @SuppressFBWarnings(justification = "generated code")
        private Set<String> scopes;
        @SuppressFBWarnings(justification = "generated code")
        private long generationDate;
        /**
         * Boxed so that an unset expiry stays null and becomes Optional.empty() in the result.
         */
        @SuppressFBWarnings(justification = "generated code")
        private Long expiryDate;
        @SuppressFBWarnings(justification = "generated code")
        private OAuth2TokenBinding tokenBinding;


        /**
         * Package-private, so code outside this package starts from activeTokenResult().
         */
        @SuppressFBWarnings(justification = "generated code")
        ActiveTokenResultBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public TokenIntrospectionResult build() {
            // Passes the fields as they stand, with no check that clientId or subject was set, so
            // either may be null in an active result.
            return new TokenIntrospectionResult(this.clientId, this.subject, this.scopes,
                this.generationDate, this.expiryDate, this.tokenBinding);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "TokenIntrospectionResult.ActiveTokenResultBuilder(clientId=" + this.clientId +
                ", subject=" + this.subject + ", scopes=" + this.scopes + ", generationDate=" +
                this.generationDate + ", expiryDate=" + this.expiryDate + ", tokenBinding=" +
                this.tokenBinding + ")";
        }
    }
}

/*
 * Cuts a set of scopes down to the PSD2 scopes allowed by the roles in the client's authentication
 * certificate, then keeps scopes of only one use case. process takes the X509 certificate from a
 * certificate-authentication payload and returns an empty set when there is none. Roles come from
 * the static extract call, and an extraction failure becomes an empty role set, which drops every
 * scope. coveredScopes sorts by name, keeps scopes whose mapped role the certificate holds, and
 * passes the rest through a stateful predicate that keeps only the first survivor's role.
 */
package com.taldezo.iam.oauth2.domain.model.token.scope;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.api.domain.model.psd2.Psd2PaymentServiceProviderRole;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientCertificateAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.service.psd2.Psd2CertificateRoleExtractor.Psd2CertificateRoleExtractorException;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;

import static com.taldezo.iam.login.api.domain.model.psd2.Psd2PaymentServiceProviderRole.ACCOUNT_INFORMATION;
import static com.taldezo.iam.login.api.domain.model.psd2.Psd2PaymentServiceProviderRole.ISSUING_CARD;
import static com.taldezo.iam.login.api.domain.model.psd2.Psd2PaymentServiceProviderRole.PAYMENT_INITIATION;
import static com.taldezo.iam.oauth2.domain.service.psd2.Psd2CertificateRoleExtractor.extract;
import static java.util.stream.Collectors.toUnmodifiableSet;

/**
 * Filters out PDS2 specific scopes if the client certificate used for
 * authentication does not match the granted credential role. Also ensures, that
 * no mixed-use-case-PSD2-scopes are granted.
 */
@NoArgsConstructor
public final class OAuth2GrantedScopeStetPsd2FilterProcessor implements OAuth2GrantedScopeProcessor {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2GrantedScopeStetPsd2FilterProcessor.class);

    /**
     * Only these four scope names can ever survive, since an unmapped scope has a null role and
     * isCoveredBy rejects it. Both ACCOUNT_INFORMATION scopes may be granted together.
     */
    private static final Map<OAuth2Scope, Psd2PaymentServiceProviderRole> SCOPE_TO_ROLE_MAPPING = Map.of(
            OAuth2Scope.of("aisp"), ACCOUNT_INFORMATION,
            OAuth2Scope.of("extended_transaction_history"), ACCOUNT_INFORMATION,
            OAuth2Scope.of("cbpii"), ISSUING_CARD,
            OAuth2Scope.of("pisp"), PAYMENT_INITIATION);

    @Override
    public Set<OAuth2Scope> process(Set<OAuth2Scope> requestedAndOrGrantedScopes, OAuth2Client client, OAuth2ClientAuthentication clientAuthentication) {
        // A null payload or a payload of any other type gives an empty Optional here.
        Optional<X509Certificate> certificateMaybe = clientCertificateFromAuthentication(clientAuthentication);
        if (certificateMaybe.isEmpty()) {
            LOG.info(
                    "Invalid PSD2 certificate used for client authentication. Removing all OAuth 2.0 scopes.");
            return Collections.emptySet();
        }

        X509Certificate certificate = certificateMaybe.get();
        Set<Psd2PaymentServiceProviderRole> psd2Roles = extractPsd2Roles(certificate);

        // Example: requested {pisp, openid, aisp, extended_transaction_history} with roles
        // {ACCOUNT_INFORMATION, PAYMENT_INITIATION} sorts to aisp, extended_transaction_history,
        // openid, pisp. openid is unmapped and dropped. aisp fixes ACCOUNT_INFORMATION, so pisp is
        // dropped, giving {aisp, extended_transaction_history}.
        return coveredScopes(requestedAndOrGrantedScopes, psd2Roles);
    }

    private static Set<OAuth2Scope> coveredScopes(Set<OAuth2Scope> requestedAndOrGrantedScopes, Set<Psd2PaymentServiceProviderRole> psd2Roles) {
        // Sorting by name makes the kept use case that of the alphabetically first covered scope,
        // and the LinkedHashSet holds that order for the second stream, whose predicate depends on
        // encounter order. The final set is unmodifiable.
        return requestedAndOrGrantedScopes
                .stream()
                .sorted(Comparator.comparing(OAuth2Scope::name))
                .filter(scope -> isCoveredBy(scope, psd2Roles))
                .collect(Collectors.toCollection(LinkedHashSet::new))
                .stream()
                .filter(singleUseCaseFilter())
                .collect(toUnmodifiableSet());
    }

    /**
     * Ensures, that only scopes for the same use case are allowed.
     */
    private static Predicate<OAuth2Scope> singleUseCaseFilter() {
        // A new predicate is built per call, so the fixed use case never carries over between
        // requests. It is set from the first scope tested, and only covered, and therefore mapped,
        // scopes reach it.
        return new Predicate<>() {
            private Psd2PaymentServiceProviderRole usecase;

            @Override
            public boolean test(OAuth2Scope scope) {
                if (usecase == null) {
                    usecase = SCOPE_TO_ROLE_MAPPING.get(scope);
                    return true;
                }

                boolean isSingleUsecase = usecase.equals(SCOPE_TO_ROLE_MAPPING.get(scope));
                if (!isSingleUsecase) {
                    LOG.info("Invalid PSD2 OAuth 2.0 scope combination detected. Removing OAuth 2.0 scope from token: " + LogUtil.quote(scope.name()));
                }
                return isSingleUsecase;
            }
        };
    }

    private static Set<Psd2PaymentServiceProviderRole> extractPsd2Roles(X509Certificate certificate) {
        Set<Psd2PaymentServiceProviderRole> psd2Roles;
        try {
            // A failed extraction leaves the roles empty, so coveredScopes then returns an empty
            // set.
            psd2Roles = extract(certificate);
        } catch (Psd2CertificateRoleExtractorException e) {
            LOG.info("Invalid PSD2 certificate used for client authentication. Removing all OAuth 2.0 scopes. " + e.getMessage());
            psd2Roles = Collections.emptySet();
        }
        return psd2Roles;
    }

    private static boolean isCoveredBy(OAuth2Scope scope, Set<Psd2PaymentServiceProviderRole> psd2Roles) {
        Psd2PaymentServiceProviderRole role = SCOPE_TO_ROLE_MAPPING.get(scope);
        return role != null && psd2Roles.contains(role);
    }

    private static Optional<X509Certificate> clientCertificateFromAuthentication(OAuth2ClientAuthentication authentication) {
        return Optional.ofNullable(authentication.getPayload())
                .filter(OAuth2ClientCertificateAuthenticationPayload.class::isInstance)
                .map(OAuth2ClientCertificateAuthenticationPayload.class::cast)
                .map(OAuth2ClientCertificateAuthenticationPayload::certificate);
    }
}

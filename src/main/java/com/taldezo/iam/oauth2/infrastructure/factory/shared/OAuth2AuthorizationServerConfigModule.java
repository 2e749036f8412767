/*
 * Resolves which OAuth 2.0 authorization server a request is for and exposes that server's
 * configuration. Data flows in one chain. The flow attribute service yields the optional
 * code-grant session attribute, and that attribute together with the request URI yields an
 * optional server ID. The required ID follows from the optional one, and the server's config spec
 * is then looked up by that ID. The ID and spec providers are request scoped, so each is resolved
 * at most once per request, and the lookup fails with an exception when a link in the chain is
 * missing.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.util.UriSegmentExtractor;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AsConfigsSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantFlowSessionAttribute;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Collection;
import java.util.Optional;

import org.glassfish.jersey.server.ExtendedUriInfo;

public final class OAuth2AuthorizationServerConfigModule extends PrivateModule {

    /**
     * Empty when no code-grant flow attribute is stored, for example on requests outside a running
     * authorization flow.
     */
    @Provides
    @Exposed
    Optional<OAuth2AuthorizationCodeGrantFlowSessionAttribute> provideOAuth2CodeGrantFlowSessionAttribute(
        FlowAttributeService attributeService) {
        return attributeService.findAttribute(OAuth2AuthorizationCodeGrantFlowSessionAttribute.class);
    }

    /**
     * Required form of the attribute, which throws FailureException instead of returning empty, so
     * inject it only where a flow must be in progress.
     */
    @Provides
    @Exposed
    OAuth2AuthorizationCodeGrantFlowSessionAttribute provideOAuth2CodeGrantFlowSessionAttribute(
        Optional<OAuth2AuthorizationCodeGrantFlowSessionAttribute> attribute) {
        return attribute.orElseThrow(
            () -> new FailureException(
                "OAuth 2.0 authorization request attributes not found. No OAuth 2.0 flow in progress"));
    }

    /**
     * Resolves the authorization server ID from the session attribute or, if absent, from the request path.
     * Fails if both are present and differ.
     *
     * @param uriInfo ExtendedUriInfo
     * @param sessionAttribute OAuth2AuthorizationCodeGrantFlowSessionAttribute
     * @return authorization server ID optional
     */
    @Provides
    @RequestScoped
    Optional<AuthorizationServerId> provideOptionalAuthorizationServerId(
        ExtendedUriInfo uriInfo,
        Optional<OAuth2AuthorizationCodeGrantFlowSessionAttribute> sessionAttribute) {

        // Reads the path segment bound to "authorizationServerId", and stays empty when the
        // request path has no such segment.
        final Optional<AuthorizationServerId> fromPath =
            UriSegmentExtractor.extractSegmentWithId("authorizationServerId", uriInfo)
                .map(AuthorizationServerId::authorizationServerId);

        final Optional<AuthorizationServerId> fromSession =
            sessionAttribute.map(OAuth2AuthorizationCodeGrantFlowSessionAttribute::authorizationServerId);

        // A mismatch is checked only when both sources have an ID, which stops a request from
        // switching to another server in the middle of a flow; the IDs are quoted with
        // logSafeQuote before they go into the message.
        if (fromPath.isPresent() && fromSession.isPresent() && !fromPath.get().equals(fromSession.get())) {
            throw new FailureException("Authorization server ID in path (" + LogUtil.logSafeQuote(fromPath.get()) + ")"
                                       + " does not match ID in session (" + LogUtil.logSafeQuote(fromSession.get()) + ")");
        }

        // The session wins when present, so path "a" with session "a" gives "a", path "a" with no
        // session gives "a", and no path with session "b" gives "b".
        return fromSession.or(() -> fromPath);
    }

    /**
     * Throws when neither the path nor the session supplied an ID, so any injection of this type
     * outside such a request fails.
     */
    @Exposed
    @Provides
    @RequestScoped
    AuthorizationServerId provideAuthorizationServerId(Optional<AuthorizationServerId> optionalAuthorizationServerId) {
        return optionalAuthorizationServerId.orElseThrow(
            () -> new FailureException(
                "Cannot determine Authorization Server ID (not found in request URI nor in flow attribute)"));
    }

    /**
     * Looks up the spec for the resolved ID in the optional configs, and the message covers both
     * the configs being absent and the configs having no entry for this ID.
     */
    @Exposed
    @Provides
    @RequestScoped
    OAuth2AuthorizationServerConfigSpec provideOAuth2AuthorizationServerConfigSpec(
        Optional<OAuth2AsConfigsSpec> config, AuthorizationServerId authorizationServerId) {
        return ViolationException.checkPresent(
            config.flatMap(s -> s.findOAuth2AuthorizationServerConfigSpec(authorizationServerId)),
            "Configuration for OAuth 2.0 authorization server with ID " + LogUtil.logSafeQuote(
                authorizationServerId.id()) + " is required");
    }

    /**
     * Returns the specs of all configured servers without resolving any ID, so it does not depend
     * on the path or the session.
     */
    @Exposed
    @Provides
    @RequestScoped
    Collection<? extends OAuth2AuthorizationServerConfigSpec> provideOAuth2AuthorizationServersConfigSpecs(
        Optional<OAuth2AsConfigsSpec> asCentricConfigSpec) {
        OAuth2AsConfigsSpec asConfig = ViolationException.checkPresent(asCentricConfigSpec,
            "Configuration for OAuth 2.0 authorization servers is required");
        return asConfig.getOAuth2AuthorizationServerConfigSpecs();
    }

    @Override
    protected void configure() { }
}

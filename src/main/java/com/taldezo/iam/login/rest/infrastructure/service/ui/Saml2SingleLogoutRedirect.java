/*
 * Decides where to send the browser after logout. If the current request carries a Location query
 * parameter that matches a SAML2 single logout resume or continue URI with an id, that URI is the
 * target. Otherwise the target comes from the injected default target. getType and getTarget each
 * read the parameter again through the UriInfo provider, so both answer for the request in
 * progress. The UI tenant id is passed through from the global UI attributes.
 */
package com.taldezo.iam.login.rest.infrastructure.service.ui;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactory;
import com.taldezo.iam.flow.ui.infrastructure.service.OnLogout;
import com.taldezo.iam.flow.ui.infrastructure.service.RedirectTarget;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;
import com.taldezo.iam.login.rest.application.configuration.ui.authentication.logout.Saml2SingleLogoutConfig;
import com.taldezo.iam.saml2.infrastructure.idp.Saml2IdpJerseyUrls;
import com.taldezo.iam.saml2.infrastructure.sp.Saml2SpJerseyUrls;
import com.google.common.collect.MoreCollectors;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.UriInfo;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * A redirect to the SAML2 logout resume URI of the Airlock Login application configured in the request or, as a fallback,
 * to the there configured target.
 */
@LogicForConfig(Saml2SingleLogoutConfig.class)
public final class Saml2SingleLogoutRedirect implements OnLogout {

    /**
     * Consulted only for its logout type, and only when it is itself an OnLogout and no valid
     * Location parameter is present.
     */
    private final Object targetLogic;
    private final RedirectTarget defaultTarget;
    /**
     * A provider, so each get() returns the UriInfo of the request being handled at call time.
     */
    private final Provider<UriInfo> uriInfo;
    private final AbsoluteExternalViewUriFactory externalViewUriFactory;
    private final GlobalUiAttributes globalUiAttributes;

    @Inject
    public Saml2SingleLogoutRedirect(Object targetLogic,
                                     RedirectTarget defaultTarget,
                                     Provider<UriInfo> uriInfo,
                                     AbsoluteExternalViewUriFactory externalViewUriFactory,
                                     GlobalUiAttributes globalUiAttributes) {
        this.targetLogic = targetLogic;
        this.defaultTarget = defaultTarget;
        this.uriInfo = uriInfo;
        this.externalViewUriFactory = externalViewUriFactory;
        this.globalUiAttributes = globalUiAttributes;
    }

    @Override
    public OnLogoutType getType() {
        // A valid Location forces a redirect, even if the fallback logic would report another
        // type.
        if (getValidSamlSloLocationParameter().isPresent()) {
            return OnLogoutType.REDIRECT;
        }
        if (targetLogic instanceof OnLogout onLogout) {
            return onLogout.getType();
        }
        return OnLogoutType.REDIRECT;
    }

    @Override
    public String getTarget() {
        // orElse evaluates its argument first, so the default target is computed on every call,
        // even when the Location parameter is used.
        return getValidSamlSloLocationParameter().orElse(defaultTarget.getTarget());
    }

    @Override
    public Optional<String> getUiTenantId() {
        return globalUiAttributes.uiTenantId();
    }

    private Optional<String> getValidSamlSloLocationParameter() {
        return locationParameter().filter(this::isValid);
    }

    /**
     * MoreCollectors.onlyElement throws if the parameter is present with no value or with more
     * than one value. An absent parameter yields an empty Optional.
     */
    private Optional<String> locationParameter() {
        return Optional.ofNullable(uriInfo.get().getQueryParameters().get("Location"))
                .map(values -> values.stream().collect(MoreCollectors.onlyElement()));
    }

    /**
     * Checks if a Location parameter value matches the pattern of a SAML2 Single Logout resume URI.
     *
     * @param locationParameter the Location parameter value to check
     *
     * @return whether the Location parameter value matches the pattern of a SAML2 Single Logout resume URI
     */
    private boolean isValid(String locationParameter) {
        // Pattern.quote makes dots and other characters in the two absolute URIs literal, and
        // matches() needs the whole value to fit. For example, <resume URI>?id=ab-12 passes, while
        // the same value with &x=1 appended, or with an id of 51 characters, fails.
        final Pattern pattern =
                Pattern.compile("(?:" + Pattern.quote(externalViewUriFactory.createAbsoluteUri(Saml2IdpJerseyUrls.SLO_RESUME_URI.uri()).toASCIIString()) + "|" +
                        Pattern.quote(externalViewUriFactory.createAbsoluteUri(Saml2SpJerseyUrls.SLO_CONTINUE_URI.uri()).toASCIIString()) + ")" +
                        "\\?id=[A-Za-z0-9-]{1,50}");
        return pattern.matcher(locationParameter).matches();
    }
}

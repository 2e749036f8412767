/*
 * Declares the session operations of SAML 2.0 single logout: storing the UI logout resume URI,
 * reading the UI logout URI and ending the sessions.
 */
package com.taldezo.iam.saml2.application.service;

import java.net.URI;
import java.util.Optional;

/**
 * Keeps the UI logout resume URI during SAML 2.0 single logout and ends the sessions when the
 * logout is done.
 */
public interface Saml2LogoutResumeRedirectService {

    /**
     * Ends all sessions and returns the stored UI logout resume URI, or the default one.
     */
    URI cleanupSessionsAndRedirectToUiLogoutResumeUri();

    /**
     * Empty when the session holds no UI logout URI.
     */
    Optional<URI> getUiLogoutUriFromSession();

    /**
     * Stores the URI where the UI logout resumes, for the later redirect.
     */
    void storeUiLogoutResumeUri(URI uiLogoutResumeUri);

    /**
     * Ends the SAML federation session, the IAM sessions and the user session.
     */
    void cleanupSessions();
}

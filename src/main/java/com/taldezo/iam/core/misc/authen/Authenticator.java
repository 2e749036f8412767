package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.core.misc.authen.compatibility.HasAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;

/**
 * Authenticator for first or later authentication steps.
 */
public interface Authenticator extends AuthenticationSessionProvider, HasAuthPluginContextValue {
    /**
     * Context key for the class name of the authentication plugin.
     */
    public static final String AUTH_PLUGIN_CLASS_NAME_CONTEXT_KEY = "authPluginClassName";

    /**
     * Context key for the short description of the authentication method.
     */
    public static final String AUTH_METHOD_SHORT_NAME_CONTEXT_KEY = "authMethodShortDesc";

    /**
     * Context key for an authentication token ID.
     */
    public static final String AUTH_TOKEN_ID_CONTEXT_KEY = "authTokenId";

    /**
     * Context key for the auth options offered to the user to choose from.
     */
    public static final String AUTH_OPTIONS_FOR_USER_CHOICE = "authOptionsForUserChoice";

    /**
     * Context key for the type of the user choice.
     */
    public static final String USER_CHOICE_TYPE = "userChoiceType";

    /**
     * Context key for the auth options offered for the mTAN choice.
     */
    public static final String AUTH_OPTIONS_FOR_MTAN_CHOICE = "authOptionsForMtanChoice";

    /**
     * Authenticates a user according to the given credential.
     *
     * @param session
     *            the authentication session, needed for multi-step authentication
     * @param credential
     *            the credential to check
     * @return the authentication result
     * @throws AuthenticatorException
     *             if something goes wrong in the authenticator
     */
    AuthenticationResult authenticate(AuthenticationSession session, Credential credential) throws AuthenticatorException;
}

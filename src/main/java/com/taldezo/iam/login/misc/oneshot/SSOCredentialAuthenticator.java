/*
 * Authenticates a user from a single-sign-on credential by trusting the user name, roles and
 * attributes it carries. authenticate sends the credential through authenticateInternal. That
 * method returns an UNSPECIFIED failure for any other credential type, or builds a successful
 * result from the credential. addMetaDataToResult then stamps both outcomes with the plugin class
 * value, display name, factor info and TOKEN method. The class keeps no state besides the static
 * logger. It hands out an empty session, and authenticate never reads the session argument.
 */
package com.taldezo.iam.login.misc.oneshot;

import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.SingleSignOnCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.impl.authen.AuthenteeImpl;
import com.taldezo.iam.core.misc.impl.authen.EmptyAuthenticationSession;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = SSOCredentialAuthenticator.PLUGIN_DISPLAY_NAME,
    description = "Authenticates a user based on a Single-Sign-On-Credential.")
@Builder
@NoArgsConstructor
public class SSOCredentialAuthenticator implements Authenticator {

  public static final String PLUGIN_DISPLAY_NAME = "SSO Credential Authenticator";

  private static final ELogger LOGGER = ELoggerFactory.getLogger(SSOCredentialAuthenticator.class);

  @Override
  public AuthenticationSession getAuthenticationSession() {
    return new EmptyAuthenticationSession();
  }

  @Override
  public AuthenticationResult authenticate(final AuthenticationSession session, final Credential credentials) {
    // Metadata is added after the outcome is known, so failed results carry the same context data
    // and method as successful ones.
    return addMetaDataToResult(authenticateInternal(credentials));
  }

  private AuthenticationResult authenticateInternal(final Credential credentials) {
    // A wrong type is logged and answered with a failure result rather than an exception.
    if (!(credentials instanceof SingleSignOnCredential)) {
      LOGGER.info("Received wrong credential type. Received " + credentials.getClass() + " and expected "
                  + SingleSignOnCredential.class + ".");
      return AuthenticationFailed.UNSPECIFIED.createResult();
    }

    return createAuthenteeFromCredential((SingleSignOnCredential) credentials);
  }

  /**
   * The result is mutated in place and the same object is returned, so callers may ignore the
   * return value.
   */
  @CanIgnoreReturnValue
  private AuthenticationResult addMetaDataToResult(final AuthenticationResult result) {
    result.addValueToContextData("authPluginClassName", authPluginClassContextValue().contextValue());
    result.addValueToContextData("authMethodShortDesc", PLUGIN_DISPLAY_NAME);
    // On the success path TOKEN factor info was already set at creation and is kept. On the
    // failure path nothing is set yet, so this call fills it in.
    result.initializeAuthenticationFactorInfoIfNotSet();
    result.setAuthenticationMethod(KnownAuthenticationMethods.TOKEN);
    return result;
  }

  @Override
  public AuthPluginContextValue authPluginClassContextValue() {
    return LegacyAuthPluginContextValue.SSO_CREDENTIAL_AUTHENTICATOR;
  }

  private AuthenticationResult createAuthenteeFromCredential(final SingleSignOnCredential ssoCred) {
    // The authentee takes its name and roles directly from the credential.
    final Authentee authentee = new AuthenteeImpl(ssoCred.getUserName(), ssoCred.getUserRoles());

    for (final String key : ssoCred.getAttributeKeys()) {
      // Every credential attribute is copied under its own key into the authentee's context data.
      authentee.getContextDataContainer().put(key, ssoCred.getAttributeValue(key));
    }

    final AuthenticationSuccessful successfulResult = new AuthenticationSuccessful(authentee);

    // Marks the TOKEN factor as successful, and the metadata step later leaves this in place.
    return successfulResult.withAuthenticationFactorInfo(
        AuthenticationFactorInfo.successfulFactorInfo(KnownAuthenticationFactor.TOKEN));
  }
}

/*
 * Turns a request carrying a Kerberos SPNEGO authorization header into a credential for one-shot
 * login. extract runs a fixed sequence: check the header, take out the SPNEGO token, reject NTLM
 * tokens, validate the token through the Kerberos service, then pass the validated username
 * through the username transformers and pair it with the client address resolved via the gateway
 * config. A missing header, an NTLM token and a failed validation each throw their own
 * CredentialExtractorException subtype. A failed username transformation throws the base type.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.domain.model.credential.CredentialInfo;
import com.taldezo.iam.common.infrastructure.credential.CredentialExtractor;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.authen.credential.UserClientAddressCredential;
import com.taldezo.iam.core.misc.impl.authen.credential.UserClientAddressCredentialImpl;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.login.application.service.kerberos.KerberosValidationResult;
import com.taldezo.iam.login.application.service.kerberos.LegacyKerberosService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.Validate;

public class KerberosSpnegoCredentialExtractor implements CredentialExtractor {

  /**
   * Thrown when hasRequestValidSpnegoHeader rejects the request; it carries no message.
   */
  public static final class AuthorizationHeaderMissingException extends CredentialExtractorException {
  }

  /**
   * Thrown when the SPNEGO token is NTLM rather than Kerberos; such tokens never reach validation.
   */
  public static final class AuthorizationHeaderIsNtlmException extends CredentialExtractorException {
  }

  /**
   * Carries a message that names the validation outcome that was not SUCCESS.
   */
  public static final class KerberosValidationExeption extends CredentialExtractorException {
    public KerberosValidationExeption(String message) {
      super(message);
    }
  }

  /**
   * Takes a ready-made transformation manager so tests can supply their own; only the Kerberos
   * service is null-checked here.
   */
  @VisibleForTesting
  KerberosSpnegoCredentialExtractor(
          LegacyKerberosService kerberosService,
          AirlockGatewayConfig wafConfig,
          UsernameTransformationManager usernameTransformationManager) {
    this.kerberosService = Preconditions.checkNotNull(kerberosService);
    this.wafConfig = wafConfig;
    this.usernameTransformationManager = usernameTransformationManager;
  }

  /**
   * Wraps the transformer list in a new UsernameTransformationManager; the list must be non-null,
   * though an empty list passes the check.
   */
  public KerberosSpnegoCredentialExtractor(
          LegacyKerberosService kerberosService,
          AirlockGatewayConfig wafConfig,
          List<UsernameTransformer> usernameTransformers) {
    this.kerberosService = Preconditions.checkNotNull(kerberosService);
    this.wafConfig = wafConfig;
    this.usernameTransformationManager = new UsernameTransformationManager(Preconditions.checkNotNull(usernameTransformers));
  }

  @Override
  public CredentialInfo extract(HttpServletRequest request) throws CredentialExtractorException {
    // The header check comes first, so a request without SPNEGO fails before any token is
    // extracted or decoded.
    if (!kerberosService.hasRequestValidSpnegoHeader(request)) {
      throw new AuthorizationHeaderMissingException();
    }

    byte[] spnegoData = kerberosService.extractSpnegoDataFromRequest(request);
    // NTLM tokens can arrive in the same Negotiate header, so they are filtered out before the
    // token is handed to the Kerberos validator.
    if (kerberosService.isSpnegoDataOfTypeNTLM(spnegoData)) {
      throw new AuthorizationHeaderIsNtlmException();
    }

    KerberosValidationResult result = kerberosService.validateSpnegoData(spnegoData, Optional.empty());

    if (result.outcome() == KerberosValidationResult.Status.SUCCESS) {
      // The untransformed name is kept as the provided username in CredentialInfo, while the
      // credential carries the transformed one. For example, if a transformer maps alice@REALM to
      // alice, the credential holds alice and the provided username is alice@REALM.
      String providedUsername = result.username().get();
      UserClientAddressCredential credential = createCredential(
              request,
              transformUsername(result.username().get()));
      return new CredentialInfo(credential, providedUsername);
    } else {
      // Any outcome other than SUCCESS ends here; the helper only builds the exception, and it is
      // thrown at this point.
      throw kerberosValidationExceptionForResultStatus(result);
    }
  }

  /**
   * FAILED and UNFINISHED get messages naming the status. Any other outcome must be EXCEPTION,
   * which Validate.isTrue enforces by throwing IllegalArgumentException instead of returning for
   * an unexpected status.
   */
  private KerberosValidationExeption kerberosValidationExceptionForResultStatus(KerberosValidationResult result) {
    if (result.outcome() == KerberosValidationResult.Status.FAILED) {
      return new KerberosValidationExeption("The Kerberos credential extraction failed with status " +
                                           "FAILED.");
    } else if (result.outcome() == KerberosValidationResult.Status.UNFINISHED) {
      return new KerberosValidationExeption("The Kerberos credential extraction failed with status " +
                                           "UNFINISHED.");
    } else {
      Validate.isTrue(result.outcome() == KerberosValidationResult.Status.EXCEPTION);
      return new KerberosValidationExeption("Exception during credential extraction: SPNEGO/Kerberos handshake failed with exception.");
    }
  }

  /**
   * Not-unique and not-found lookup errors from the transformers are wrapped with their cause, so
   * extract only ever throws CredentialExtractorException types.
   */
  private String transformUsername(String username) throws CredentialExtractorException {
    try {
      return usernameTransformationManager.transformProvidedUsername(username);
    } catch (NotUniqueException | NotFoundException e) {
      throw new CredentialExtractorException("Failed to transform the username.", e);
    }
  }

  /**
   * The client address is resolved by ServletUtils using the gateway config, and the credential
   * binds the transformed username to that address.
   */
  private UserClientAddressCredential createCredential(HttpServletRequest request, String username) {
    InetAddress remoteInetAddress = ServletUtils.getRemoteInetAddress(request, wafConfig);
    return new UserClientAddressCredentialImpl(username, remoteInetAddress);
  }

  /**
   * Set once in the constructors; the extractor keeps no per-request state, so one instance can
   * serve many requests.
   */
  private final LegacyKerberosService kerberosService;
  private final AirlockGatewayConfig wafConfig;
  private final UsernameTransformationManager usernameTransformationManager;
}

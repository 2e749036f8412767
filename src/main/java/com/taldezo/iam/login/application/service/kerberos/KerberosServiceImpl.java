/*
 * Runs one step of a server-side SPNEGO/Kerberos handshake and reports it as a
 * KerberosValidationResult. NTLM tokens are turned away before any GSS work. Otherwise a
 * KerberosValidateAction from the factory runs as the configured Subject, and the name, output
 * token and context it leaves decide the outcome. Errors thrown by the action end in an EXCEPTION
 * result with a logged warning. When ConfigLoggingInfo is present, log messages also carry the
 * keytab and principal.
 */
package com.taldezo.iam.login.application.service.kerberos;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import javax.security.auth.Subject;

import org.apache.commons.lang3.ArrayUtils;
import org.ietf.jgss.GSSContext;

/** This component provides kerberos functionality */
public final class KerberosServiceImpl implements KerberosService {

  private static final ELogger DEFAULT_LOGGER =
      ELoggerFactory.getLogger(KerberosServiceImpl.class);

  /**
   * These are the ASCII signature bytes that begin an NTLM message; a token starting with them is
   * NTLM rather than Kerberos.
   */
  private static final byte[] NTLM_MESSAGE_HEADER =
      "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
  private final Subject subject;
  private final KerberosValidateActionFactory validateActionFactory;
  private final Optional<ConfigLoggingInfo> configLoggingInfo;
  private final ELogger logger;

  public KerberosServiceImpl(
      Subject subject,
      KerberosValidateActionFactory validateActionFactory,
      Optional<ConfigLoggingInfo> configLoggingInfo) {
    this(subject, validateActionFactory, configLoggingInfo, DEFAULT_LOGGER);
  }

  @VisibleForTesting
  KerberosServiceImpl(
      Subject subject,
      KerberosValidateActionFactory validateActionFactory,
      Optional<ConfigLoggingInfo> configLoggingInfo,
      ELogger logger) {
    this.subject = subject;
    this.validateActionFactory = validateActionFactory;
    this.configLoggingInfo = configLoggingInfo;
    this.logger = logger;
  }

  @Override
  public KerberosValidationResult validateSpnegoData(
      byte[] spnegoData, Optional<GSSContext> gssContext) {
    // NTLM data yields EXCEPTION, not FAILED, and no action is built or run.
    if (isSpnegoDataOfTypeNTLM(spnegoData)) {
      logger.warn(
          EDefaultLogType.GENERIC_LOG_TYPE,
          "Client sent NTLM authorization ticket instead of using Kerberos, check the client"
              + " setup.");
      return KerberosValidationResult.exception();
    }

    KerberosValidateAction validateAction =
        validateActionFactory.getAction(spnegoData, gssContext);
    try {
      // The action runs as the Subject so its GSS calls execute under that Subject. Subject.callAs
      // reports a failure of the action as a CompletionException, which is caught below.
      String kerberosUsername = Subject.callAs(subject, validateAction::run);
      if (kerberosUsername != null) {
        logger.debug(
            "SPNEGO/Kerberos handshake succeeded for username: "
                + LogUtil.logSafeQuote(kerberosUsername)
                + configLogMessage());
        return KerberosValidationResult.success(kerberosUsername);
      } else if (validateAction.getOutputToken() != null) {
        return KerberosValidationResult.unfinished(
            validateAction.getContext(), validateAction.getOutputToken());
      } else {
        return KerberosValidationResult.failed();
      }
    } catch (CompletionException e) {
      logError(e.getCause());
      return KerberosValidationResult.exception();
    }
  }

  private static boolean isSpnegoDataOfTypeNTLM(byte[] data) {
    // subarray clamps to the data length, so shorter input yields a shorter array that cannot
    // equal the header; for example, a 3-byte token gives false.
    return Arrays.equals(NTLM_MESSAGE_HEADER, ArrayUtils.subarray(data, 0, NTLM_MESSAGE_HEADER.length));
  }

  private void logError(Throwable e) {
    logger.warn(
        EDefaultLogType.GENERIC_LOG_TYPE,
        "SPNEGO/Kerberos error occurred: " + e.getMessage() + configLogMessage());
  }

  private String configLogMessage() {
    // Yields ". Configuration: ..." or an empty string when no info is present, so the result can
    // be appended to any message.
    return configLoggingInfo
        .map(KerberosServiceImpl::configLogMessage)
        .map(s -> ". " + s)
        .orElse("");
  }

  private static String configLogMessage(ConfigLoggingInfo info) {
    return "Configuration: Keytab File "
        + LogUtil.quote(info.keytabFile().toString())
        + ", Service Principal "
        + LogUtil.quote(info.servicePrincipal());
  }
}

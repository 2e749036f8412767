package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;

import jakarta.annotation.Nonnull;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * The FidoAuthTokenId can optionally be sent by a client in the authentication step as the FIDO auth token before authentication succeeds.
 */

public record FidoAuthTokenId(@Nonnull FidoCredentialId fidoCredentialId) {

  private static final ELogger LOG = ELoggerFactory.getLogger(FidoAuthTokenId.class);

  /**
   * Nicely formatted string. The actual format is: <br>
   * <code>{"fidoCredentialId":"aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee"}</code><br>
   */
  public String formatAsString() {
    // The id text comes from FidoCredentialId.toString. parse accepts this output only if that
    // text passes FidoCredentialId.isValid.
    return String.format("{\"fidoCredentialId\":\"%s\"}", this.fidoCredentialId);
  }

  public static FidoAuthTokenId fidoAuthTokenId(FidoCredentialId fidoCredentialId) {
    return new FidoAuthTokenId(fidoCredentialId);
  }

  /**
   * Tries to parse a FIDO auth token. Assumes the (currently only) format: {"fidoCredentialId":"<uuid>"}
   *
   * @param authTokenIdString the auth token string. Example: {"fidoCredentialId":"3deeb20c-6ace-40c1-a460-e135f0502777"}
   * @return an optional containing the fidoCredentialId or empty.
   */
  public static Optional<FidoAuthTokenId> parse(String authTokenIdString) {

    if (StringUtils.isBlank(authTokenIdString)) {
      LOG.debug("Invalid FIDO authTokenId (blank string)");
      return Optional.empty();
    }
    // The key must appear exactly, with no leading whitespace or spaces before the colon, so
    // reformatted JSON is rejected.
    if (!authTokenIdString.startsWith("{\"fidoCredentialId\":")) {
      LOG.debug("Invalid FIDO authTokenId (blank string). Expected format {\"fidoCredentialId\":\"<uuid>}");
      return Optional.empty();
    }

    // the id is the fourth part when splitting at quotes
    String[] parts = authTokenIdString.split("\"");
    // Splitting {"fidoCredentialId":"<uuid>"} at quotes gives "{", "fidoCredentialId", ":",
    // "<uuid>", "}", so index 3 holds the id. Anything after it is ignored.
    if (parts.length < 4) {
      LOG.debug("Invalid FIDO authTokenId. Expected format {\"fidoCredentialId\":\"<uuid>}");
      return Optional.empty();
    }
    String rawId = parts[3];

    // rawId is arbitrary text from the token, so it is checked here and passed through
    // logSafeString before logging.
    if (!FidoCredentialId.isValid(rawId)) {
      LOG.debug("Invalid FIDO internal id (uuid):" + LogUtil.logSafeString(rawId));
      return Optional.empty();
    }

    return Optional.of(new FidoAuthTokenId(FidoCredentialId.credentialId(rawId)));
  }
}

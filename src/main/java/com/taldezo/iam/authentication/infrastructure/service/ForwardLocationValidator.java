package com.taldezo.iam.authentication.infrastructure.service;

import com.taldezo.iam.authentication.infrastructure.transfer.request.OptionalForwardLocationAccessRequest;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.api.domain.model.location.ForwardLocation;

import jakarta.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

public final class ForwardLocationValidator {

  private static final ELogger LOG = ELoggerFactory.getLogger(ForwardLocationValidator.class);

  private ForwardLocationValidator() {}

  /**
   * Takes a forward location string and tries to convert it to an URI.
   * If the forward location cannot be converted to a valid URI an empty Optional is returned.
   * - If the URI contains user info, an empty Optional is returned.
   */
  public static Optional<ForwardLocation> validateForwardLocationURI(String forwardLocationURL) {
    try {
      // Only syntax is checked here, so relative URIs and any scheme or host are accepted.
      URI uri = new URI(forwardLocationURL);
      // Locations with user info (user:pass@host) are rejected rather than stripped, so embedded
      // credentials are never forwarded.
      if (uri.getRawUserInfo() != null) {
        LOG.info("Ignoring forward location with user information: " + LogUtil.logSafeQuote(forwardLocationURL));
        return Optional.empty();
      }
      return Optional.of(new ForwardLocation(uri));
    } catch (URISyntaxException e) {
      LOG.info("Given forward location is not a valid URI: " + LogUtil.logSafeQuote(forwardLocationURL));
      return Optional.empty();
    }
  }

  /**
   * A null request or a null location both give an empty result, so validation only ever receives
   * a non-null string.
   */
  public static Optional<ForwardLocation> extractAndValidateForwardLocation(@Nullable OptionalForwardLocationAccessRequest request) {
    return Optional.ofNullable(request)
      .map(OptionalForwardLocationAccessRequest::getLocation)
      .flatMap(ForwardLocationValidator::validateForwardLocationURI);
  }

}

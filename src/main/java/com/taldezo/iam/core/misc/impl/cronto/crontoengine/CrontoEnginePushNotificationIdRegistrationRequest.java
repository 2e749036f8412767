package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Representation of a Cronto registration request posted to the Airlock endpoint to register a device.
 */
@RequiredArgsConstructor
@Getter
@EqualsAndHashCode
public final class CrontoEnginePushNotificationIdRegistrationRequest {
  /**
   * These parameter names are what the client posts. Renaming any of them makes every request
   * parse as empty.
   */
  public static final String ACCOUNT_ID_PARAM = "accountID"; // account id of new user
  public static final String INITIAL_VECTOR_PARAM = "initialVector"; // the initial vector to decrypt the notification ID
  public static final String ENCRYPTED_NOTIFICATION_ID_PARAM = "xVascoNotificationID"; // the encrypted push notification ID
  // the string identifier of the service
  public static final String SERVICE_PARAM = "service";
  // the expected value of the service field must be 'registration' (SERVICE_PARAM)
  private static final String EXPECTED_SERVICE = "registration";
  private static final ELogger LOG = ELoggerFactory.getLogger(CrontoEnginePushNotificationIdRegistrationRequest.class);
  @NonNull // the account ID as received
  private final String accountId;
  @NonNull // the initial vector as received
  private final String initialVector;
  @NonNull // the encrypted notification ID as received
  private final String encryptedNotificationId;

  /**
   * Parse a Cronto request and return its data if it is according to expectation and matches.
   *
   * @param request
   *          - a http request received from a cronto client that could be a valid Cronto push id registration request or not.
   * @return The value objects containing all data from the received request that is necessary to validate and process Cronto push id
   *         registration request or empty if the request does not fit to expectation or do not match the format specification.
   */
  public static Optional<CrontoEnginePushNotificationIdRegistrationRequest> of(final HttpServletRequest request) {
    // The service is checked first, so a request for another service is rejected without reading
    // the other parameters.
    final String service = request.getParameter(SERVICE_PARAM);
    // This comparison is case-sensitive and null-safe, so a missing service parameter is rejected,
    // not thrown.
    if (!Strings.CS.equals(EXPECTED_SERVICE, service)) {
      CrontoEnginePushNotificationIdRegistrationRequest.LOG.debug("Invalid request: service is '" + service + "', but expected '"
          + EXPECTED_SERVICE + "'");
      return Optional.empty();
    }

    final String accountId = request.getParameter(ACCOUNT_ID_PARAM);
    // An empty value is treated the same as a missing one. The same holds for the next two
    // parameters.
    if (StringUtils.isEmpty(accountId)) {
      CrontoEnginePushNotificationIdRegistrationRequest.LOG
          .debug("Invalid request: mandatory parameter '" + ACCOUNT_ID_PARAM + "' is missing or empty");
      return Optional.empty();
    }

    final String initialVector = request.getParameter(INITIAL_VECTOR_PARAM);
    if (StringUtils.isEmpty(initialVector)) {
      CrontoEnginePushNotificationIdRegistrationRequest.LOG
          .debug("Invalid request: mandatory parameter '" + INITIAL_VECTOR_PARAM + "' is missing or empty");
      return Optional.empty();
    }

    final String encryptedNotificationId = request.getParameter(ENCRYPTED_NOTIFICATION_ID_PARAM);
    if (StringUtils.isEmpty(encryptedNotificationId)) {
      CrontoEnginePushNotificationIdRegistrationRequest.LOG
          .debug("Invalid request: mandatory parameter '" + ENCRYPTED_NOTIFICATION_ID_PARAM + "' is missing or empty");
      return Optional.empty();
    }

    return Optional.of(new CrontoEnginePushNotificationIdRegistrationRequest(accountId, initialVector, encryptedNotificationId));
  }

  @Override
  public String toString() {
    // abbreviateMiddle with width 9 keeps the first 3 and last 3 characters. A 20-character IV
    // prints as "abc...xyz", while values of 9 characters or fewer print unchanged.
    return new ToStringBuilder(this).append("accountId", this.accountId).append("initialVector",
        StringUtils.abbreviateMiddle(this.initialVector, "...", 9))
        .append("encryptedNotificationId",
            StringUtils.abbreviateMiddle(this.encryptedNotificationId, "...", 9))
        .build();
  }
}

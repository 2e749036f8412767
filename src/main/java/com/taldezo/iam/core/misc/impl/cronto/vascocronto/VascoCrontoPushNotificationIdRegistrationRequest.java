package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains the relevant data which is sent from Cronto during push notification ID registration.
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public final class VascoCrontoPushNotificationIdRegistrationRequest {

    /**
     * The only accepted value of ACTION_PARAM, and it is checked only for Digipass requests.
     * CrontoSign Swiss requests are not checked for an action at all.
     */
    public static final String ACTION_NOTIFICATION_REGISTRATION = "notificationRegistration";

    /**
     * The parameter name denoting the type of request, e.g. {@link #ACTION_NOTIFICATION_REGISTRATION}.
     */
    public static final String ACTION_PARAM = "action";

    /**
     * The parameter name in which the account ID is sent.
     */
    public static final String SERIAL_NUM_PARAM = "serialNumber";

    /**
     * The parameter name in which the sequence number is sent.
     */
    public static final String SEQUENCE_NUM_PARAM = "sequenceNumber";

    /**
     * The parameter name in which the new push notification ID is sent for the CrontoSign Swiss app.
     */
    public static final String CRONTO_SIGN_SWISS_NOTIFICATION_ID_PARAM = "xVascoNotificationID";

    /**
     * The parameter name in which the new push notification ID is sent for Digipass.
     */
    public static final String DIGIPASS_NOTIFICATION_ID_PARAM = "vascoNotificationIdentifier";

    private static final ELogger LOG = ELoggerFactory.getLogger(VascoCrontoPushNotificationIdRegistrationRequest.class);

    /**
     * Taken from SERIAL_NUM_PARAM. The factories never build an instance with it empty.
     */
    private final String accountId;

    private final int sequenceNum;

    /**
     * Still encrypted. VascoCrontoPushRegistration decrypts it with the account's payload key.
     */
    private final String encryptedVascoNotificationId;

    /**
     * Constructs a {@code PushNotificationIdRequest} from Digipass requests.
     *
     * @param request contains all the HTTP parameters of the original Cronto push notification ID request
     * @return {@code Optional.empty} if the request is invalid
     */
    public static Optional<VascoCrontoPushNotificationIdRegistrationRequest> ofDigipassRequest(HttpServletRequest request) {
        // A missing action or any value other than ACTION_NOTIFICATION_REGISTRATION yields empty,
        // not an exception.
        String action = request.getParameter(ACTION_PARAM);
        if (StringUtils.isEmpty(action)) {
            LOG.debug("Invalid request: mandatory parameter '" + ACTION_PARAM + "' is missing or empty");
            return Optional.empty();
        }

        if (!ACTION_NOTIFICATION_REGISTRATION.equals(action)) {
            LOG.debug("Invalid request: parameter '" + ACTION_PARAM + "' must be '" + ACTION_NOTIFICATION_REGISTRATION + "'");
            return Optional.empty();
        }

        return createPushNotificationRequest(request, DIGIPASS_NOTIFICATION_ID_PARAM);
    }

    /**
     * Constructs a {@code PushNotificationIdRequest} from CrontoSign Swiss requests.
     *
     * @param request contains all the HTTP parameters of the original Cronto push notification ID request
     * @return {@code Optional.empty} if the request is invalid
     */
    public static Optional<VascoCrontoPushNotificationIdRegistrationRequest> ofCrontoSignSwissRequest(HttpServletRequest request) {
        // Unlike the Digipass variant, no action parameter is required here.
        return createPushNotificationRequest(request, CRONTO_SIGN_SWISS_NOTIFICATION_ID_PARAM);
    }

    /**
     * Checks the serial, the sequence number and then the notification ID. The first failure is
     * logged at debug and yields empty, so malformed input never throws.
     */
    private static Optional<VascoCrontoPushNotificationIdRegistrationRequest> createPushNotificationRequest(HttpServletRequest request,
            String notificationIdParam) {
        String serialNumber = request.getParameter(SERIAL_NUM_PARAM);
        if (StringUtils.isEmpty(serialNumber)) {
            LOG.debug("Invalid request: mandatory parameter '" + SERIAL_NUM_PARAM + "' is missing or empty");
            return Optional.empty();
        }

        String sequenceNumberString = request.getParameter(SEQUENCE_NUM_PARAM);
        if (StringUtils.isEmpty(sequenceNumberString)) {
            LOG.debug("Invalid request: mandatory parameter '" + SEQUENCE_NUM_PARAM + "' is missing or empty");
            return Optional.empty();
        }
        int sequenceNumber;
        try {
            // A leading sign is accepted, so "-3" passes. " 5" and values beyond int range such as
            // "2147483648" end up in the catch below.
            sequenceNumber = Integer.parseInt(sequenceNumberString);
        } catch (NumberFormatException e) {
            LOG.debug("Invalid request: parameter '" + SEQUENCE_NUM_PARAM + "' is not an integer");
            return Optional.empty();
        }

        String vascoNotificationIdentifier = request.getParameter(notificationIdParam);
        if (StringUtils.isEmpty(vascoNotificationIdentifier)) {
            LOG.debug("Invalid request: mandatory parameter '" + notificationIdParam + "' is missing or empty");
            return Optional.empty();
        }

        return Optional.of(new VascoCrontoPushNotificationIdRegistrationRequest(serialNumber, sequenceNumber, vascoNotificationIdentifier));
    }
}

/*
 * Registers a push notification ID for a device on behalf of the Cronto app. handleCrontoRequest
 * rejects the request when no CrontoHandler is configured or push notifications are off. Otherwise
 * the handler's PushAppHandler parses the request and, if that yields a request, registers its
 * device and push notification ID. Each rejection or failure gets an error response through the
 * formatter picked for the request, and only a completed registration gets a success response.
 */
package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.cronto.CrontoPushNotificationIdRequest;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.PushAppHandler;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.misc.cronto.application.CrontoApplicationResponseFormatter;
import com.taldezo.iam.login.app.misc.cronto.application.CrontoMobileApplicationFormatterFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

/**
 * The servlet handles Cronto push notification ID registration requests.
 * <p>
 * The request is parsed by the push app handler of the Cronto handler, and the contained push notification ID
 * is registered for the given device.
 */
public class CrontoPushNotificationIdRegistrationServlet extends CrontoAppCommunicationServlet {

    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoPushNotificationIdRegistrationServlet.class);

    @Override
    protected void handleCrontoRequest(final HttpServletRequest request, final HttpServletResponse response,
                                       final ConfigurationContext context, final Optional<CrontoHandler> crontoHandler) throws IOException {

        final CrontoApplicationResponseFormatter formatter = CrontoMobileApplicationFormatterFactory.forRequest(request);

        // Configuration is checked before the feature flag, and the two messages differ, so the
        // app can tell which one failed.
        if (crontoHandler.isEmpty()) {
            LOG.debug("Discarding push notification ID registration request because there is no Cronto self-service configuration available.");
            formatter.formatErrorResponse(response, "Notification Identifier registration failed because the server does not support this feature.");
            return;
        }
        if (!crontoHandler.get().isPushNotificationEnabled()) {
            LOG.debug("Discarding push notification ID registration request because this feature is disabled.");
            formatter.formatErrorResponse(response, "Login with push notification is disabled on the server.");
            return;
        }

        // Obtained outside the try block, so an exception thrown here is not turned into an error
        // response by the catches below.
        final PushAppHandler pushAppHandler = crontoHandler.get().getPushAppHandler();
        try {
            // An empty Optional means the parser found the request invalid; it gets its own
            // message rather than going through the exception handlers.
            final Optional<CrontoPushNotificationIdRequest> notificationIdRequest = pushAppHandler.parsePushNotificationIdRequest(request);
            if (notificationIdRequest.isEmpty()) {
                LOG.debug("Ignoring push notification id registration request because it is invalid.");
                formatter.formatErrorResponse(response, "Notification Identifier registration failed because the registration request is invalid.");
                return;
            }

            pushAppHandler.registerPushNotificationId(notificationIdRequest.get().getDevice(), notificationIdRequest.get().getPushNotificationId());
            // formatSuccessResponse returns the body it wrote, which is kept only for the debug
            // log.
            final String responseBody = formatter.formatSuccessResponse(response);
            LOG.debug("Successfully finished handling of push notification ID registration request " + notificationIdRequest.get() + ".");
            LOG.debug("Response body: " + responseBody);
        } catch (final RuntimeException e) {
            LOG.error(com.taldezo.iam.elog.api.LogTypes.ILLEGAL_ARGUMENT, "Registration of push notification ID failed: " + e.getMessage());
            formatter.formatErrorResponse(response, "Notification Identifier registration failed.");
        } catch (final PersisterException e) {
            LOG.error(com.taldezo.iam.elog.api.LogTypes.DATABASE_ACCESS, "Notification Identifier registration failed: " + e.getMessage());
            formatter.formatErrorResponse(response, "Notification Identifier registration failed.");
        }
    }

}

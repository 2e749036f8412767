/*
 * Turns an exception thrown by a flow step into a StepResult built from that step's own result
 * factory. First it searches the exception for a ViolationException, then for a
 * ServiceConfigurationException. It then dispatches on what it found. Violations become
 * unexpected-call failures, unavailable external services become EXTERNAL_SERVICE_UNAVAILABLE
 * internal errors, and missing configuration becomes NOT_IMPLEMENTED. Everything else becomes a
 * plain internal error. Each branch logs at its own level, and stack traces go only to debug.
 */
package com.taldezo.iam.flow.shared.infrastructure.service;

import static com.taldezo.iam.common.infrastructure.logger.LogTypes.REQUEST_ERROR;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.exception.Exceptions;
import com.taldezo.iam.common.api.domain.model.exception.EmailServerUnavailableException;
import com.taldezo.iam.common.api.domain.model.exception.ExternalServiceUnavailableException;
import com.taldezo.iam.common.api.domain.model.exception.FuturaeServerUnavailableException;
import com.taldezo.iam.common.api.domain.model.exception.RadiusServerUnavailableException;
import com.taldezo.iam.common.api.domain.model.exception.SmsGatewayUnavailableException;
import com.taldezo.iam.elog.api.ELogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.StepExceptionHandler;

public class StepExceptionHandlerImpl implements StepExceptionHandler {

    private static final ELogger LOG = ELoggerFactory.getLogger(StepExceptionHandlerImpl.class);

    @Override
    public StepResult handleExceptionFromStep(Exception exception, FlowStep step) {
        Exception unwrapped = unwrapProvisionException(exception);
        // An ExternalServiceUnavailableException matches only when it is the thrown exception
        // itself, because unwrapping searches for the other two types only.
        return switch (unwrapped) {
            case ViolationException violationException -> handleViolationException(violationException, step);
            case ExternalServiceUnavailableException externalServiceException ->
                handleExternalServiceException(externalServiceException, step);
            case ServiceConfigurationException serviceConfigurationException ->
                handleServiceConfigurationException(serviceConfigurationException, step);
            // Reaching the default means unwrapping found nothing and returned the exception
            // unchanged, so passing the original is the same object.
            default -> handleOtherException(exception, step);
        };
    }

    private Exception unwrapProvisionException(Exception exception) {
        // The cast widens the Optional's type so or() can fall back to a search for a
        // ServiceConfigurationException. When both types are present, the ViolationException wins.
        return Exceptions.findCause(exception, ViolationException.class)
            .<Exception>map(Exception.class::cast)
            .or(() -> Exceptions.findCause(exception, ServiceConfigurationException.class))
            .orElse(exception);
    }

    private static StepResult handleExternalServiceException(ExternalServiceUnavailableException exception,
                                                             FlowStep step) {
        // Each specific outage type selects its own log type; any other
        // ExternalServiceUnavailableException is logged under the general EXTERNAL_SERVICE_ACCESS
        // type.
        ELogType logType = switch (exception) {
            case EmailServerUnavailableException ignored -> LogTypes.EMAIL_SERVER_ACCESS;
            case RadiusServerUnavailableException ignored -> LogTypes.RADIUS_SERVER_ACCESS;
            case SmsGatewayUnavailableException ignored -> LogTypes.SMS_GATEWAY;
            case FuturaeServerUnavailableException ignored -> LogTypes.FUTURAE_SERVER_ACCESS;
            default -> LogTypes.EXTERNAL_SERVICE_ACCESS;
        };
        // Logs the fatal line with the URI from getLogSafeUri and the message, while the full
        // stack trace goes only to debug.
        LOG.fatal(logType, String.format("Exception from calling an external service at %s: %s",
            exception.getLogSafeUri(), exception.getMessage()));
        LOG.debug("Stacktrace: ", exception);
        StepResultBuilder builder = step.stepResultFactory()
            .internalError(GenericStepError.EXTERNAL_SERVICE_UNAVAILABLE);
        // Only authentication result builders get isFailedFactor(false); results of other steps
        // are built without that flag.
        if (builder instanceof AuthenticationStepResultBuilder authStepResult) {
            authStepResult.isFailedFactor(false);
        }
        return builder.build();
    }

    private static StepResult handleServiceConfigurationException(ServiceConfigurationException exception,
                                                                  FlowStep step) {
        // Logged as a warning without a stack trace, since only the message is passed.
        LOG.warn(REQUEST_ERROR, "Feature not configured: " + exception.getMessage());
        return step.stepResultFactory().internalError(GenericStepError.NOT_IMPLEMENTED).build();
    }

    private static StepResult handleViolationException(ViolationException exception,
                                                       FlowStep step) {
        LOG.debug("ViolationException from step: ", exception);
        // The violation is logged at debug only and then becomes an unexpected-call failure whose
        // text carries the exception message.
        return step.stepResultFactory().failDueToUnexpectedCall(
            String.format("ViolationException from step is handled as unexpected call: %s",
                exception.getMessage())).build();
    }

    private static StepResult handleOtherException(Exception exception, FlowStep step) {
        LOG.warn(REQUEST_ERROR, "Exception during flow step method execution: " + exception.getMessage());
        LOG.debug("Stacktrace: ", exception);
        // This is the fallback result: an internal error without a specific step error.
        return step.stepResultFactory().internalError().build();
    }

}

/*
 * Serves the terms-of-service endpoints: listing the open terms, denying them and accepting the
 * retrieved ones. Each method obtains a TermsOfServiceCheck from its provider at call time, runs
 * one operation on it to get a FlowResult, and turns that result into a JAX-RS Response through
 * FlowResultMapper. The deny and accept paths also write a helpdesk log line. That line is keyed
 * by the principal's known identity, passed through UserIdentityLogs.orElseNotAvailable.
 */
package com.taldezo.iam.flow.shared.infrastructure.resource;

import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.UserIdentityLogs;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.flow.shared.domain.model.termsofservice.TermsOfServiceCheck;
import com.taldezo.iam.flow.shared.domain.model.termsofservice.TermsOfServiceEntries;
import com.taldezo.iam.flow.shared.domain.model.termsofservice.TermsOfServiceStep;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

import ma.glasnost.orika.MapperFacade;

public class TermsOfServiceResourceImpl {

    private final HelpdeskLogger helpdeskLogger;
    private final Provider<PrincipalInfo> principalInfo;
    private final FlowResultMapper mapper;
    private final MapperFacade mapperFacade;
    /**
     * Like principalInfo, this is a Provider resolved through get() on each request rather than at
     * construction, so the instance used follows whatever scope its binding has.
     */
    private final Provider<TermsOfServiceCheck> termsOfServiceCheck;

    @Inject
    public TermsOfServiceResourceImpl(HelpdeskLogger helpdeskLogger,
                                      Provider<PrincipalInfo> principalInfo,
                                      FlowResultMapper mapper,
                                      MapperFacade mapperFacade,
                                      Provider<TermsOfServiceCheck> termsOfServiceCheck) {
        this.helpdeskLogger = helpdeskLogger;
        this.principalInfo = principalInfo;
        this.mapper = mapper;
        this.mapperFacade = mapperFacade;
        this.termsOfServiceCheck = termsOfServiceCheck;
    }

    public Response retrieveOpenTermsOfService(Class<?> resultDataClass) {
        FlowResult result = termsOfServiceCheck.get().retrieve();
        // The result's data is read as TermsOfServiceEntries and mapped into a collection document
        // of resultDataClass; the lambda gives the mapper each entry's tag name.
        return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
            .map(result, TermsOfServiceEntries.class, resultDataClass, tos ->
                tos.getTag().getName());
    }

    public Response denyToS() {
        String userIdForLogging = UserIdentityLogs.orElseNotAvailable(principalInfo.get().getKnownIdentity());
        FlowResult result = termsOfServiceCheck.get().deny();
        Optional<StepError> stepError = result.error();
        // A denial reports itself as the TERMS_OF_SERVICES_DENIED error, compared here by
        // identity. That expected outcome is logged and answered with 204 No Content. Any other
        // result, a success or a different error, goes through the normal mapping.
        if (stepError.isPresent()
            && stepError.get() == TermsOfServiceStep.TermsOfServiceError.TERMS_OF_SERVICES_DENIED) {
            helpdeskLogger.log(userIdForLogging, "Denied terms of services.");
            return Response.noContent().build();
        } else {
            return mapper.toResponse(result);
        }
    }

    public Response acceptRetrieved() {
        String userIdForLogging = UserIdentityLogs.orElseNotAvailable(principalInfo.get().getKnownIdentity());
        FlowResult result = termsOfServiceCheck.get().acceptRetrieved();
        // Only a result that did not fail is logged as an acceptance, but the response is always
        // built from the result, whether or not it failed.
        if (!result.isFailed()) {
            helpdeskLogger.log(userIdForLogging, "Terms of services accepted.");
        }
        return mapper.toResponse(result);
    }

}

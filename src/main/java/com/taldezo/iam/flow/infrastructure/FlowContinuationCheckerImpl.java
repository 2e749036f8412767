/*
 * Refuses to start a new flow when the current HTTP request carries a non-blank X-Continue-Flow
 * header, throwing NoFlowToContinueException; the header's value is otherwise ignored. The request
 * is injected, so the check reads whichever request the injector binds.
 */
package com.taldezo.iam.flow.infrastructure;

import com.taldezo.iam.flow.application.service.session.FlowContinuationChecker;
import com.taldezo.iam.flow.domain.model.session.NoFlowToContinueException;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class FlowContinuationCheckerImpl implements FlowContinuationChecker {

    private static final String CONTINUE_HEADER = "X-Continue-Flow";

    private final HttpServletRequest request;

    @Inject
    public FlowContinuationCheckerImpl(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public void ensureFlowStartAllowed() {
        String continueHeader = request.getHeader(CONTINUE_HEADER);
        // isNotBlank treats a missing (null), empty or whitespace-only header as absent, so only
        // such requests may start a flow.
        if (StringUtils.isNotBlank(continueHeader)) {
            throw new NoFlowToContinueException("Expected flow to continue, cannot start new flow");
        }
    }
}

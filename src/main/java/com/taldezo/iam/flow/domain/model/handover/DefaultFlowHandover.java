/*
 * Chains the flows of a multi-flow after one flow has finished. While the latest result completed
 * successfully and the MultiFlowManager reports another flow, it prepares and starts the next flow
 * session and turns that session's last step result into a FlowResult. Once a successful result
 * has no successor, the multi-flow is destroyed. A failed or still-pending result stops the chain
 * and leaves the multi-flow in place.
 */
package com.taldezo.iam.flow.domain.model.handover;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.handover.FlowHandover;
import com.taldezo.iam.flow.domain.model.result.FlowResultImpl;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;

import jakarta.inject.Inject;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor_ = @Inject)
public class DefaultFlowHandover implements FlowHandover {
    private static final ELogger LOG = ELoggerFactory.getLogger(DefaultFlowHandover.class);

    private final MultiFlowManager multiFlowManager;

    @Override
    public FlowResult runNextFlowsIfPresent(FlowResult flowResult) {
        // The loop ends at the first result that did not complete successfully, so a failed or
        // waiting flow hands control back to the caller.
        while (flowResult.flowCompletedSuccessfully() && multiFlowManager.shouldContinueWithNextFlow()) {
            flowResult = startNextFlow();
        }

        // The successor check is repeated because the loop may also have exited on an unsuccessful
        // result, in which case the multi-flow must survive.
        if (flowResult.flowCompletedSuccessfully() && !multiFlowManager.shouldContinueWithNextFlow()) {
            String multiFlowType = multiFlowManager.getCurrentMultiFlowType()
                    .map(type -> "type " + LogUtil.quote(type))
                    .orElse("unknown type");
            LOG.info("No further flows to start, destroying multi-flow of " + multiFlowType + ".");
            multiFlowManager.destroyCurrentMultiFlow();
        }

        return flowResult;
    }

    private FlowResult startNextFlow() {
        LOG.info("Initiating new state machine for next flow");

        // Preparation comes before the start; the get() relies on the started session holding a
        // last result, and throws otherwise.
        InternalFlowSession nextFlowSession = multiFlowManager.prepareNextFlowSession();
        multiFlowManager.startFlowSessionIfNotYetStarted();
        return FlowResultImpl.of(nextFlowSession.lastResult().get());
    }
}

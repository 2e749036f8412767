/*
 * Declares the operations for running a series of flow sessions under one multi-flow: checking its
 * type, preparing the first and each next session, deciding whether to continue, starting,
 * finishing, handling success or failure, and destroying the multi-flow or a terminated session.
 * It extends FlowSessionManager.
 */
package com.taldezo.iam.flow.domain.service;

import com.taldezo.iam.flow.domain.model.session.FlowSessionManager;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.session.MultiFlowSession;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;

import java.util.Optional;

public interface MultiFlowManager extends FlowSessionManager {

    void expectMultiFlowType(MultiFlowType expectedType) throws UnexpectedMultiFlowTypeException;

    Optional<MultiFlowType> getCurrentMultiFlowType();

    InternalFlowSession prepareFirstFlowSession(MultiFlowSession multiFlow);

    boolean shouldContinueWithNextFlow();

    InternalFlowSession prepareNextFlowSession();

    void startFlowSessionIfNotYetStarted();

    void finishSuccessfulFlow();

    boolean destroyCurrentMultiFlow();

    void destroyAndClearTerminatedFlowSession();

    void handleFlowSucceeded();

    void handleFlowFailed();
}

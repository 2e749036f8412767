/*
 * Exits the current flow by terminating the whole user session obtained from the provider, not
 * just a flow session.
 */
package com.taldezo.iam.flow.shared.domain.service;

import com.taldezo.iam.flow.domain.service.FlowExitService;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class FlowExitServiceImpl implements FlowExitService {

    private final Provider<UserSession> userSession;

    @Inject
    public FlowExitServiceImpl(Provider<UserSession> userSession) {
        this.userSession = userSession;
    }


    public void exitFlow(){
        // The user session is resolved through the provider on each call.
        userSession.get().terminate();
    }

}

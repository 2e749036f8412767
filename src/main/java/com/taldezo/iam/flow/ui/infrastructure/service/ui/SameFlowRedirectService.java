/*
 * Maps a flow id to the UI URL at which that flow starts anew.
 */
package com.taldezo.iam.flow.ui.infrastructure.service.ui;

import com.taldezo.iam.flow.api.domain.model.flow.FlowId;

/**
 * Gives the UI URL that starts a flow again; bound per flow type for the same flow redirect target.
 */
public interface SameFlowRedirectService {

    String getRedirectUrl(FlowId flowId);
}

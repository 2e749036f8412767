/*
 * Declares a single no-argument operation, exitFlow, returning nothing, for implementations to
 * supply.
 */
package com.taldezo.iam.flow.domain.service;

public interface FlowExitService {

    void exitFlow();
}

/*
 * Declares one no-argument hook, returning nothing, for handling successful flow completion.
 */
package com.taldezo.iam.flow.domain.service;

public interface FlowCompletionService {

    void handleSuccessfulFlowCompletion();
}

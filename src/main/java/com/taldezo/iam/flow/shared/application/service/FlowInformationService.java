/*
 * Declares a lookup of flow information that may be absent.
 */
package com.taldezo.iam.flow.shared.application.service;

import com.taldezo.iam.flow.domain.model.FlowInformation;

import java.util.Optional;

public interface FlowInformationService {

    Optional<FlowInformation> getFlowInformation();

}

/*
 * One switch that enables storing a completed public flow's user and tags for the next flow.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

public record PublicFlowsSessionUserSessionConnectorSettings (boolean isInitializeNextAuthFlow) { }

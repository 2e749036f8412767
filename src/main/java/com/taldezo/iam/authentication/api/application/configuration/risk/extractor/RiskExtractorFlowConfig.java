/*
 * Declares no members, so it acts only as a type marker.
 */
package com.taldezo.iam.authentication.api.application.configuration.risk.extractor;

public interface RiskExtractorFlowConfig {
}

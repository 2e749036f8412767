/*
 * Marker for step configs usable in public self-service flows. It also holds an HTML paragraph
 * warning that approval steps need an existing user and offer no stealth mode.
 */
package com.taldezo.iam.flow.types.api.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;

public interface StepConfigForPublicSelfServiceFlows extends FlowStepConfig {

	String PUBLIC_SELF_SERVICE_USER_ENUMERATION_WARNING = "<p>Note that unlike identity verification steps, approval steps require an existing user and cannot prevent username enumeration (no stealth mode). It is therefore important that approval steps are only used <em>after</em> an identity verification step.</p>";
}

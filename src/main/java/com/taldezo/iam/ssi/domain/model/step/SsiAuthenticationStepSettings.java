/*
 * Configuration for an SSI authentication step: attribute settings, proof request parameters, a
 * passwordless flag and a username transformation.
 */
package com.taldezo.iam.ssi.domain.model.step;

import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;

public record SsiAuthenticationStepSettings(SsiAttributeSettings userAttributeSettings, ProofRequestParameters parameters, boolean passwordless, UsernameTransformation transformation) {}

/*
 * Declares a single test that decides whether a condition holds, given the authenticated user, the
 * extra values to propagate and the call parameters.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;

import java.util.List;
import java.util.Map;

/**
 * <p>Represents a condition for an {@link IdentityPropagator}</p>
 */
public interface IdentityPropagatorCondition {

    boolean isTrue(Authentee authentee, List<KeyMultiValue> additionalInformationToPropagate,
                   Map<String, Object> parameters);
}

/*
 * Performs identity propagation for a one-shot target application by delegating to a general
 * IdentityPropagator. The constructor wraps the target application in an IdPropagationPreparation.
 * Each doIdentityPropagation call builds the additional values and the parameter map from the
 * context and authentee, then passes both with the request and response to the propagator. Any
 * IdentityPropagatorException it throws reaches the caller unchanged.
 */
package com.taldezo.iam.login.app.misc.configuration.oneshot.impl;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.login.app.misc.configuration.targetapps.GenericTargetApplicationBase;
import com.taldezo.iam.login.app.misc.oneshot.AirlockOneShotIdentityPropagation;
import com.taldezo.iam.login.app.misc.oneshot.OneShotContext;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

public final class TargetApplicationBasedIdentityPropagator implements AirlockOneShotIdentityPropagation {

    private final IdPropagationPreparation preparer;
    private final IdentityPropagator identityPropagator;


    public TargetApplicationBasedIdentityPropagator(GenericTargetApplicationBase targetApp,
            IdentityPropagator identityPropagator) {
        this.identityPropagator = Preconditions.checkNotNull(identityPropagator);
        // A null target application is rejected by the IdPropagationPreparation constructor's null
        // check.
        this.preparer = new IdPropagationPreparation(targetApp);
    }


    @Override
    public void doIdentityPropagation(HttpServletRequest request, HttpServletResponse response, OneShotContext context,
            Authentee authentee) throws IdentityPropagatorException {

        List<KeyMultiValue> additionalValues = preparer.prepareAdditionalValues(context);
        // prepareParameters clears the context's user identity information as a side effect, so a
        // later propagation with the same context sends no identity keys.
        Map<String, Object> parameters = preparer.prepareParameters(context, authentee);
        identityPropagator.propagateIdentity(authentee, request, response, additionalValues, parameters);
    }

}

/*
 * Propagates identity by taking a ticket string from a value provider, passing it through the
 * encoders in list order and handing the result to a response adder. Whether it runs depends on
 * the injected flow condition. isConditionFulfilled reports that condition and logs at debug level
 * when it does not hold.
 */
package com.taldezo.iam.authentication.domain.model.idpropagation;

import com.taldezo.iam.authentication.api.domain.model.idpropagation.ResponseAdder;
import com.taldezo.iam.authentication.application.configuration.idpropagation.GenericIdentityPropagationConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.encoder.StringEncoder;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;

import jakarta.inject.Inject;

import java.util.List;

@LogicForConfig(GenericIdentityPropagationConfig.class)
public final class GenericIdentityPropagation implements FlowIdentityPropagator {

    private static final ELogger LOG = ELoggerFactory.getLogger(GenericIdentityPropagation.class);

    private final ValueProvider<String> ticketProvider;
    private final List<StringEncoder> encoders;
    private final ResponseAdder adder;
    private final FlowCondition condition;

    @Inject
    public GenericIdentityPropagation(ValueProvider<String> ticketProvider,
                                      List<StringEncoder> encoders,
                                      ResponseAdder adder,
                                      FlowCondition condition) {
        this.ticketProvider = ticketProvider;
        this.encoders = encoders;
        this.adder = adder;
        this.condition = condition;
    }

    @Override
    public void propagateIdentity(UserIdentity userId, UsernameToPropagate usernameToPropagate) {
        String ticket = ticketProvider.getValue();
        // The encoders are chained, each one receiving the previous one's output, so their order
        // matters. With encoders A then B, the added value is B(A(ticket)). With no encoders, the
        // raw ticket is added.
        for (StringEncoder encoder : encoders) {
            ticket = encoder.encodeString(ticket);
        }
        adder.addToResponse(ticket);
    }

    @Override
    public boolean isConditionFulfilled() {
        // A false result is logged with the condition's display name, which shows why propagation
        // was skipped.
        if (!condition.isFulfilled()) {
            LOG.debug("Condition to propagate identity is NOT fulfilled: " + condition.displayName());
            return false;
        }
        return true;
    }
}

/*
 * Identity propagator plugin that can be configured where one is required but that propagates
 * nothing.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.RestIdentityPropagator;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "An identity propagator that does nothing. It can be useful when an identity provider has to be provided but nothing should be done."
)
@Builder
@NoArgsConstructor
public class NoIdentityPropagator implements IdentityPropagator, RestIdentityPropagator {

    /**
     * Ignores every argument and does not touch the request or the response, always returning
     * false.
     */
    @Override
    public boolean propagateIdentity(Authentee authentee, HttpServletRequest request, HttpServletResponse response,
                                     List<KeyMultiValue> additionalInformationToPropagate,
                                     Map<String, Object> parameter) {
        return false;
    }
}

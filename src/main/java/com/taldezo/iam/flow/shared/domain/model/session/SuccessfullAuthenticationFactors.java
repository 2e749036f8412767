/*
 * Records which authentication methods have succeeded, as an attribute that spans multiple flows.
 * Each instance holds an immutable set. mergeWith builds a new instance from the union-style merge
 * of both sets instead of changing either one. mapify and demapify convert the set to and from
 * MapifiedValues through the authentication method mapification helpers.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.misc.collection.IamCollections;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.flow.api.domain.model.session.MultiFlowScopedFlowAttribute;

import java.util.Collection;
import java.util.Set;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;
import static com.taldezo.iam.flow.shared.domain.model.session.AuthenticationMethodMapificationUtils.mapifyAuthenticationMethods;

public final class SuccessfullAuthenticationFactors implements MultiFlowScopedFlowAttribute<SuccessfullAuthenticationFactors> {

    private static final String FACTORS_KEY = "factors";

    private final Set<AuthenticationMethod> factors;

    /**
     * Set.of throws IllegalArgumentException if the same method is passed twice, and throws
     * NullPointerException for a null method.
     */
    public static SuccessfullAuthenticationFactors initSuccessfulAuthenticationFactors(AuthenticationMethod... methods) {
        return new SuccessfullAuthenticationFactors(Set.of(methods));
    }

    public static SuccessfullAuthenticationFactors initSuccessfulAuthenticationFactors(Collection<AuthenticationMethod> methods) {
        return new SuccessfullAuthenticationFactors(methods);
    }

    private SuccessfullAuthenticationFactors(Collection<AuthenticationMethod> authenticationMethods) {
        // Set.copyOf keeps a single copy of each repeated method and rejects null elements. Later
        // changes to the caller's collection do not reach this instance.
        factors = Set.copyOf(authenticationMethods);
    }

    /**
     * Returns a fresh unmodifiable copy, so callers cannot alter the held set.
     */
    public Set<AuthenticationMethod> getFactors() {
        return Set.copyOf(factors);
    }

    @Override
    public SuccessfullAuthenticationFactors mergeWith(SuccessfullAuthenticationFactors newAttribute) {
        // Whatever mergeCollections returns is passed through Set.copyOf again, so duplicate
        // methods from the two sides collapse into one entry.
        var mergedFactors = IamCollections.mergeCollections(factors, newAttribute.getFactors());

        return initSuccessfulAuthenticationFactors(mergedFactors);
    }

    public MapifiedValues mapify() {
        // An empty factor set writes no key at all, so the stored form has no factors entry.
        return mapifiedValues()
                .putIfNotEmpty(FACTORS_KEY, mapifyAuthenticationMethods(factors))
                .build();
    }

    public static SuccessfullAuthenticationFactors demapify(MapifiedValues values) {
        var methods = values.demapifySet(FACTORS_KEY, AuthenticationMethodMapificationUtils::demapifyAuthenticationMethod);

        return new SuccessfullAuthenticationFactors(methods);
    }

}

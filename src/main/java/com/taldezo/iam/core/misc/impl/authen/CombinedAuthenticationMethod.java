package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.google.common.collect.ImmutableList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * A combined auth method combining several auth methods.
 */
public class CombinedAuthenticationMethod implements AuthenticationMethod {
    private final ImmutableList<AuthenticationMethod> authMethodList;

    /**
     * Note: It is allowed to contain one element in the array. Nested combined methods are flattened, null elements are skipped.
     *
     * @param authenticationMethods the auth methods to unify. Always not-null and non-empty.
     */
    public CombinedAuthenticationMethod(final AuthenticationMethod... authenticationMethods) {
        // The array must be non-empty, but its elements may be null. If every element is null, the
        // resulting list is empty.
        Objects.requireNonNull(authenticationMethods, "authenticationMethods null");
        Validate.notEmpty(authenticationMethods, "authenticationMethods empty");

        ImmutableList.Builder<AuthenticationMethod> listBuilder = ImmutableList.builder();
        for (AuthenticationMethod method : authenticationMethods) {
            // Nested combined methods are already flat from their own construction, so one level
            // of unwrapping keeps the list flat.
            if (method instanceof CombinedAuthenticationMethod) {
                listBuilder.addAll(((CombinedAuthenticationMethod) method).authMethodList);
            } else if (method != null) {
                listBuilder.add(method);
            }
        }

        authMethodList = listBuilder.build();
    }

    /**
     * @return the ids of the combined methods joined by '_'. Not-null.
     */
    @Override
    public String getId() {
        List<String> ids = new ArrayList<>(authMethodList.size());
        for (AuthenticationMethod method : authMethodList) {
            ids.add(method.getId());
        }
        // For example, methods with ids PASSWORD and MTAN give PASSWORD_MTAN.
        return StringUtils.join(ids, '_');
    }

    /**
     * @return auth method description for user. Not-null.
     */
    @Override
    public String getShortDescription() {
        final String result;

        // A single method shows its own short description. Several methods are joined through
        // their toString values, not their short descriptions.
        if (authMethodList.size() == 1) {
            result = authMethodList.getFirst().getShortDescription();
        } else {
            result = "Combined authentication methods: " + StringUtils.join(authMethodList, ", ");
        }

        return result;
    }

    // Generated Code

    @SuppressFBWarnings(justification = "generated code")
    public ImmutableList<AuthenticationMethod> getAuthMethodList() {
        return authMethodList;
    }
}

package com.taldezo.iam.authentication.impl.domain.model.authentication;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.RepresenterId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.api.domain.model.step.InternalStepResultData;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

import java.util.HashMap;

import lombok.Value;

/**
 * Represents data from a successful user identification.
 */
@Value
public class UserIdentificationResultData implements InternalStepResultData {

    /**
     * These keys define the mapified form. Renaming one stops demapify from reading values stored
     * under the old key.
     */
    private static final String USER_ID_KEY = "id";
    private static final String PROVIDED_NAME_KEY = "provided";
    private static final String REPRESENTER_KEY = "representer";

    UserIdentity userIdentity;

    /**
     * Utility method for checking whether the given result is a successful one that contains a user identification.
     *
     * @param result the step result to check
     * @return {@code true} if the given result is a successful one that contains a user identification, {@code false}
     *     otherwise
     */
    public static boolean hasUserIdentificationData(StepResult result) {
        // Type and presence are checked before get(), so the instanceof test never sees an empty
        // Optional.
        return result.hasType(StepResult.StepResultType.SUCCESS)
                && result.internalResultData().isPresent()
                && result.internalResultData().get() instanceof UserIdentificationResultData;
    }

    /**
     * Extracts the {@link UserIdentity} stored in the given result.
     *
     * @param result the step result to use
     * @return the respective {@link UserIdentity}
     * @throws FailureException when {@code result} does not contain a user identification
     */
    public static UserIdentity extractUserIdentity(StepResult result) {
        // Fails with FailureException instead of a cast or empty-Optional exception when the
        // result is not a success carrying this data.
        if (!hasUserIdentificationData(result)) {
            throw new FailureException("result does not contain user identity data");
        }
        return ((UserIdentificationResultData) result.internalResultData().get()).getUserIdentity();
    }

    public MapifiedValues mapify() {
        var values = new HashMap<String, Object>();
        values.put(USER_ID_KEY, userIdentity.id().getValue());
        values.put(PROVIDED_NAME_KEY, userIdentity.providedUsername().getValue());
        // The representer key is written only when present. Demapify reads it as optional, so a
        // missing representer stays absent after a round trip.
        userIdentity.representerId().map(RepresenterId::value).ifPresent(v -> values.put(REPRESENTER_KEY, v));
        return new MapifiedValues(values);
    }

    public static UserIdentificationResultData demapify(MapifiedValues values) {
        // User id and provided name are required keys. Only the representer may be missing.
        return new UserIdentificationResultData(new UserIdentity(
                values.simpleValue(USER_ID_KEY, UserId::userId),
                values.simpleValue(PROVIDED_NAME_KEY, ProvidedUsername::providedUsernameOf),
                values.transformOptional(REPRESENTER_KEY, RepresenterId::new)));
    }

}

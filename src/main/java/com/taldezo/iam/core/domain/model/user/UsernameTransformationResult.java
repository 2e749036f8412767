/*
 * Holds the outcome of one username transformation: an optional trimmed name and a flag saying
 * whether later transformers are skipped. The factories cover success, stop and no match. A null
 * or blank name is stored as empty, so a success with a blank name looks the same as a not-matched
 * result.
 */
package com.taldezo.iam.core.domain.model.user;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class UsernameTransformationResult {

    @Deprecated
    public static final UsernameTransformationResult NOT_MATCHED = createNotMatchedResult();

    Optional<String> transformedUsername;

    /**
     * Whether to not process the transformation with further transformers. In case further transformers shall
     * be applied, this should always be false.
     */
    @Getter
    boolean stopTransformation;

    public UsernameTransformationResult(String transformedUsername, boolean stopTransformation) {
        // Trimming turns "  bob " into "bob" and "   " into an empty Optional.
        this.transformedUsername = Optional.ofNullable(StringUtils.trimToNull(transformedUsername));
        this.stopTransformation = stopTransformation;
    }

    public static UsernameTransformationResult createSuccessResult(String transformedUsername) {
        return new UsernameTransformationResult(transformedUsername, false);
    }

    public static UsernameTransformationResult createStopResult(String transformedUsername) {
        return new UsernameTransformationResult(transformedUsername, true);
    }

    public static UsernameTransformationResult createNotMatchedResult() {
        return new UsernameTransformationResult(null, false);
    }

    @Deprecated
    @Nullable
    public String getTransformedUsername() {
        // Returns null when no name was kept.
        return transformedUsername().orElse(null);
    }

    public Optional<String> transformedUsername() {
        return transformedUsername;
    }
}

/*
 * A named profile inside an instance, and the location of its properties file under that
 * instance's profiles directory.
 */
package com.taldezo.iam.application.parameters.domain.model;

import com.google.common.base.Preconditions;

import lombok.Value;
import lombok.experimental.Accessors;

import java.nio.file.Path;
import java.util.Objects;
import java.util.regex.Pattern;

@Value
@Accessors(fluent = true)
public class IamProfile {
    /**
     * Stricter than the instance pattern at the start: the first character must be an ASCII letter
     * or digit, so "_dev" and "-dev" are rejected.
     */
    public static final Pattern PROFILE_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9]+[\\w-.]*$");

    IamInstance iamInstance;
    String name;

    /**
     * The instance is null-checked first; a bad name then throws IllegalArgumentException with no
     * message.
     */
    public IamProfile(IamInstance iamInstance, String name) {
        this.iamInstance = Objects.requireNonNull(iamInstance);
        Preconditions.checkArgument(PROFILE_NAME_PATTERN.matcher(name).matches());
        this.name = name;
    }

    /**
     * For profile "dev" this gives "<instance dir>/profiles/dev.properties". Unlike
     * IamInstance.parametersFile, it does not check that the file exists.
     */
    public Path parametersFile() {
        return iamInstance.profilesDirectory().resolve(name + ".properties");
    }

}

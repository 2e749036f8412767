/*
 * Maps model field names to error pointer paths for user identification. Username goes through the
 * identity mapper, and any other field is placed under the data prefix.
 */
package com.taldezo.iam.flow.shared.infrastructure.mapper;

import com.taldezo.iam.base.infrastructure.mapper.FieldMapper;
import com.taldezo.iam.base.infrastructure.mapper.IdentityFieldMapper;

import org.apache.commons.lang3.Strings;

public final class UserIdentificationFieldMapper implements FieldMapper {

    private static final String DATA_PREFIX = "/data";
    private static final String USERNAME_FIELD = "username";

    private final IdentityFieldMapper identityFieldMapper = new IdentityFieldMapper();

    public String map(String modelField) {
        if (USERNAME_FIELD.equals(modelField)) {
            return identityFieldMapper.map(modelField);
        }
        // The slash is added only if missing, so "email" and "/email" both become "/data/email";
        // the match is case-sensitive.
        return DATA_PREFIX + Strings.CS.prependIfMissing(modelField, "/");
    }
}

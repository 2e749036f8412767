/*
 * Holds an attribute's raw bytes for IamRadiusAttributeValue callers.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAttributeValue;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class TinyRadiusAttributeValue implements IamRadiusAttributeValue {

    byte[] bytes;

    @Override
    public byte[] bytes() {
        // Hands out the stored array itself, not a copy; null becomes a fresh empty array.
        return (bytes != null) ? bytes : new byte[0];
    }

}

/*
 * Holds the byte array produced by TinyRadiusServerAttribute.value() and returns that same array
 * on each call.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttributeValue;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
final class TinyRadiusServerAttributeValue implements IamRadiusServerAttributeValue {
    private final byte[] bytes;

    @Override
    public byte[] bytes() {
        return bytes;
    }
}

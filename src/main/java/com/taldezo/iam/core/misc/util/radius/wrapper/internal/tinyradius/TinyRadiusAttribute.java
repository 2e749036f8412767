/*
 * Adapts a tinyradius RadiusAttribute to IamRadiusAttribute and holds attribute type constants
 * shared across this package.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAttribute;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAttributeValue;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.tinyradius.attribute.RadiusAttribute;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class TinyRadiusAttribute implements IamRadiusAttribute {

    static final int REPLY_MESSAGE_ATTRIBUTE_TYPE = 18;
    static final String STATE_ATTRIBUTE_NAME = "State";
    /**
     * Message-Authenticator type, used by TinyRadiusClient to look up and check that attribute in
     * responses.
     */
    public static final int MESSAGE_AUTHENTICATOR_ATTRIBUTE_TYPE = 80;

    RadiusAttribute attribute;

    @Override
    public long type() {
        // Returns the raw attribute type without the vendor id, unlike the combined type built in
        // TinyRadiusAccessRequest.
        return attribute.getAttributeType();
    }

    @Override
    public IamRadiusAttributeValue value() {
        return new TinyRadiusAttributeValue(TinyRadiusAttributeReader.readBytes(attribute));
    }

    @Override
    public String toString() {
        return attribute.toString();
    }

}

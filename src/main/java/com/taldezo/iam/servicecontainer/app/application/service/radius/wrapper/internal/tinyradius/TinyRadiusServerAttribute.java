/*
 * Wraps one TinyRadius RadiusAttribute together with a display name, so the rest of the server can
 * read, overwrite and trim its data without using the library directly. value() reads the data,
 * falls back to the first sub-attribute of a vendor-specific attribute and never returns null.
 * value(Object) and adjustLength replace the data in place on the shared RadiusAttribute.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttribute;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttributeValue;

import java.util.List;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.ArrayUtils;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;

@AllArgsConstructor
public final class TinyRadiusServerAttribute implements IamRadiusServerAttribute {
    private final String name;
    private final RadiusAttribute attribute;

    @Override
    public String name() {
        return name;
    }

    @Override
    public IamRadiusServerAttributeValue value() {
        byte[] bytes = attribute.getAttributeData();
        // A vendor-specific attribute keeps its payload in sub-attributes. So when its own data is
        // null, the first sub-attribute's data is used and any further sub-attributes are ignored.
        if (bytes == null && attribute instanceof VendorSpecificAttribute) {
            VendorSpecificAttribute attr = (VendorSpecificAttribute)attribute;
            List<RadiusAttribute> subAttributes = attr.getSubAttributes();
            if (!subAttributes.isEmpty()) {
                bytes = subAttributes.getFirst().getAttributeData();
            }
        }

        if (bytes == null) {
            // An empty array stands for no data, so callers of bytes() need no null check.
            bytes = new byte[0];
        }

        return new TinyRadiusServerAttributeValue(bytes);
    }

    @Override
    public void value(Object object) {
        // Only byte arrays, strings and longs are accepted; any other type throws
        // IllegalStateException naming its class.
        if (object instanceof byte[]) {
            attribute.setAttributeData((byte[]) object);
        } else if (object instanceof String) {
            attribute.setAttributeData(AttributeValueUtil.bytesFromStringOrHex((String) object));
        } else if (object instanceof Long) {
            byte[] data = AttributeValueUtil.bytesFromLong((Long) object);
            attribute.setAttributeData(data);
        } else {
            throw new IllegalStateException("Unexpected attribute type: " + object.getClass().getSimpleName());
        }
    }

    @Override
    public long type() {
        return attribute.getAttributeType();
    }


    @Override
    public void adjustLength(int specificLength) {
        byte[] original = attribute.getAttributeData();
        // Keeps the last specificLength bytes: for 6 bytes and a length of 4, bytes 2 to 5 remain.
        // Null data, or data shorter than the requested length, is left unchanged.
        if(null != original && original.length >= specificLength) {
            attribute.setAttributeData(ArrayUtils.subarray(original, original.length-specificLength,  original.length));
        }
    }

    RadiusAttribute attribute() {
        return attribute;
    }
}

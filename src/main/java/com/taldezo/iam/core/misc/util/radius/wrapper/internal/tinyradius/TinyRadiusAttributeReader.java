package com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;

/**
 * Just a util class to read an attribute and to return its value as a string, or the bytes.
 */
@VisibleForTesting
public final class TinyRadiusAttributeReader {

    private TinyRadiusAttributeReader() {
        throw new AssertionError();
    }

    /**
     * Reads the attribute value as a string; falls back to the UTF-8 decoded bytes when the attribute has no data of
     * its own (e.g. vendor specific attributes).
     */
    static String readString(RadiusAttribute attribute) {

        byte[] bytes = attribute.getAttributeData();

        // Non-empty data is rendered by the attribute itself; otherwise the byte fallback below is
        // decoded.
        if ((bytes != null) && (bytes.length != 0)) {
            return attribute.getAttributeValue();
        }

        return new String(readBytes(attribute), StandardCharsets.UTF_8);
    }

    @VisibleForTesting
    public static byte[] readBytes(@Nullable RadiusAttribute attribute) {

        // A missing attribute reads as an empty array rather than null.
        if (attribute == null) {
            return new byte[0];
        }

        byte[] bytes = attribute.getAttributeData();

        // Vendor-specific attributes keep their value in sub-attributes. Only the first one's data
        // is used and any further ones are ignored.
        if ((bytes == null) && (attribute instanceof VendorSpecificAttribute attr)) {
            List<RadiusAttribute> subAttrs = attr.getSubAttributes();
            if (!subAttrs.isEmpty()) {
                bytes = subAttrs.getFirst().getAttributeData();
            }
        }

        return (bytes != null) ? bytes : new byte[0];
    }

}

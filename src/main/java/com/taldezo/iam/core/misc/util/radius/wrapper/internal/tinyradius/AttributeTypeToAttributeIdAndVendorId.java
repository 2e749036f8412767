package com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius;

/**
 * AttributeId and VendorID to one long value
 */
final class AttributeTypeToAttributeIdAndVendorId {

    private static final int NO_VENDOR_SPECIFIC_VENDOR_ID = -1;

    private AttributeTypeToAttributeIdAndVendorId() {
        throw new AssertionError();
    }

    /**
     * Combines Attribute ID (bit 0-15) and VendorID (bit16-31 if exits) into an long value.
     */
    static long toAttributeLongType(int vendorId, int attributeId) {

        // A vendor id of -1 means no vendor and the id is returned as is. Otherwise vendor 9 with
        // attribute 1 gives (9 << 16) | 1 = 589825.
        if (NO_VENDOR_SPECIFIC_VENDOR_ID == vendorId) {
            return attributeId;
        }
        // integer part of the long type attribute consisting of vendorId and attributeId
        return ((vendorId & 0x0000FFFF) << 16) | attributeId;
    }

}

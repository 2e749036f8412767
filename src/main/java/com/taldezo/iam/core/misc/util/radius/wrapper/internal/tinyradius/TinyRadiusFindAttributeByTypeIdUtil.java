/*
 * Finds the first attribute in a packet's list whose vendor id and attribute id map, via
 * AttributeTypeToAttributeIdAndVendorId, to the given combined type id, or an empty Optional if
 * none match.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius;

import java.util.List;
import java.util.Optional;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.RadiusPacket;

final class TinyRadiusFindAttributeByTypeIdUtil {

	private TinyRadiusFindAttributeByTypeIdUtil() {
		throw new AssertionError();
	}


	static Optional<RadiusAttribute> findByTypeId(RadiusPacket packet, Long attrTypeId) {
		return ((List<RadiusAttribute>) packet.getAttributes())
				.stream()
				.filter(a -> matchesAttributeType(attrTypeId, a.getAttributeType(), a.getVendorId()))
				.findFirst();
	}


	/**
	 * A null Long id is unboxed here, so it throws NullPointerException as soon as any attribute
	 * is checked.
	 */
	private static boolean matchesAttributeType(long candidateType, int attributeId, int vendorId) {
		return candidateType == AttributeTypeToAttributeIdAndVendorId.toAttributeLongType(vendorId, attributeId);
	}

}

/*
 * Read-only view of an Access-Accept packet that answers attribute lookups for callers of
 * IamAccessAccept.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessAccept;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAttribute;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.tinyradius.packet.RadiusPacket;

/**
 * It's mostly like
 *
 * @see TinyRadiusAccessReject
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class TinyRadiusAccessAccept implements IamAccessAccept {

    RadiusPacket packet;

    @Override
    public Optional<IamRadiusAttribute> findAttributeByTypeId(Long attrTypeId) {
        // The util finds the tinyradius attribute for the type id; a hit is wrapped in
        // TinyRadiusAttribute, and an empty Optional stays empty.
        return TinyRadiusFindAttributeByTypeIdUtil.findByTypeId(packet, attrTypeId).map(TinyRadiusAttribute::new);
    }

}

/*
 * Read-only view of an Access-Challenge packet, offering attribute lookup by type id and the
 * Reply-Message text.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessChallenge;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAttribute;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusUtil;

/**
 * It's mostly like
 *
 * @see TinyRadiusAccessReject
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class TinyRadiusAccessChallenge implements IamAccessChallenge {

    RadiusPacket packet;

    @Override
    public Optional<IamRadiusAttribute> findAttributeByTypeId(Long attrTypeId) {
        // Same lookup as in the accept and reject views: the util's result is wrapped in
        // TinyRadiusAttribute.
        return TinyRadiusFindAttributeByTypeIdUtil.findByTypeId(packet, attrTypeId).map(TinyRadiusAttribute::new);
    }

    /**
     * Returns the value of the Reply-Message attribute (type 18), decoded as UTF-8.
     */
    @Override
    public Object attrReplyMessageAttributeValue() {
        // When the packet has no attribute 18, readBytes yields an empty array instead of null, so
        // the decoder never receives null; the text is returned typed as Object.
        return RadiusUtil.getStringFromUtf8(TinyRadiusAttributeReader.readBytes(packet.getAttribute(18)));
    }

}

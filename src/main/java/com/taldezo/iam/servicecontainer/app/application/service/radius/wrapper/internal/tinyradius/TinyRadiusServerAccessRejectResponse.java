/*
 * Builds a RADIUS Access-Reject reply by passing every call on to a TinyRadiusServerCommonResponse
 * that wraps a TinyRadius packet created with the ACCESS_REJECT type. Attributes and the
 * identifier are set on that one packet, and packPacket later encodes the same packet against the
 * original request.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttribute;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerResponse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;

import org.tinyradius.packet.RadiusPacket;

final class TinyRadiusServerAccessRejectResponse implements IamRadiusServerResponse {
    /**
     * Each reject response gets its own packet when constructed, so attributes added to one
     * instance never reach another, and the packet type cannot be changed through this class.
     */
    private final TinyRadiusServerCommonResponse response = new TinyRadiusServerCommonResponse(new RadiusPacket(RadiusPacket.ACCESS_REJECT));

    @Override
    public void addAttribute(IamRadiusServerAttribute attribute) {
        response.addAttribute(attribute);
    }

    @Override
    public void identifier(int identifier) {
        response.identifier(identifier);
    }

    @Override
    public void packPacket(String sharedSecret, ByteBuffer buffer, IamRadiusServerAccessRequest request) throws IOException {
        response.packPacket(sharedSecret, buffer, request);
    }

    @Override
    public Collection<IamRadiusServerAttribute> attributes() {
        return response.attributes();
    }
}

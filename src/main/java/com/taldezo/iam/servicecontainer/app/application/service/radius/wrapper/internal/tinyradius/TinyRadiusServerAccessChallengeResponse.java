/*
 * Builds an Access-Challenge reply whose State attribute holds the given bytes, and forwards every
 * interface call to a TinyRadiusServerCommonResponse that wraps that packet. The State value is
 * set once, in the constructor. Extra attributes, the identifier, packing with the secret and
 * originating request, and reading attributes back all go through that wrapper.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttribute;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerResponse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.RadiusPacket;

final class TinyRadiusServerAccessChallengeResponse implements IamRadiusServerResponse {

    private final TinyRadiusServerCommonResponse response;

    public TinyRadiusServerAccessChallengeResponse(final byte[] stateBytes) {
        this.response = new TinyRadiusServerCommonResponse(initChallenge(stateBytes));
    }

    private static RadiusPacket initChallenge(final byte[] stateBytes) {
        final RadiusPacket challenge = new RadiusPacket(RadiusPacket.ACCESS_CHALLENGE);
        // Type 24 is the RADIUS State attribute, which the client sends back unchanged in its next
        // Access-Request so the server can tie that answer to this challenge.
        challenge.addAttribute(new RadiusAttribute(24, stateBytes));
        return challenge;
    }

    @Override
    public void addAttribute(final IamRadiusServerAttribute attribute) {
        response.addAttribute(attribute);
    }

    @Override
    public void identifier(final int identifier) {
        response.identifier(identifier);
    }

    @Override
    public void packPacket(final String secret, final ByteBuffer buffer,
                           final IamRadiusServerAccessRequest request)
        throws IOException {
        response.packPacket(secret, buffer, request);
    }

    @Override
    public Collection<IamRadiusServerAttribute> attributes() {
        return response.attributes();
    }

}

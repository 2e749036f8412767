/*
 * Builds an Access-Accept reply that carries the user's name, and forwards every interface call to
 * a TinyRadiusServerCommonResponse that wraps that packet. The username constructor builds the
 * packet first and then hands it to the packet constructor, which creates the wrapper. Extra
 * attributes, the identifier, packing with the secret and originating request, and reading
 * attributes back all go through that wrapper.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttribute;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerResponse;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.RadiusPacket;

final class TinyRadiusServerAccessAcceptResponse implements IamRadiusServerResponse {

    private final TinyRadiusServerCommonResponse response;

    /**
     * Chains to the packet constructor so both construction paths end in the same wrapper.
     */
    TinyRadiusServerAccessAcceptResponse(final String username) {
        this(initAccessAccept(username));
    }

    /**
     * Tests can pass any prebuilt packet here, even one that is not an Access-Accept or has no
     * User-Name attribute.
     */
    @VisibleForTesting
    TinyRadiusServerAccessAcceptResponse(final RadiusPacket response) {
        this.response = new TinyRadiusServerCommonResponse(response);
    }

    private static RadiusPacket initAccessAccept(final String username) {
        final RadiusPacket accessAccept = new RadiusPacket(RadiusPacket.ACCESS_ACCEPT);
        accessAccept.addAttribute(usernameAttribute(username));
        return accessAccept;
    }

    private static RadiusAttribute usernameAttribute(final String username) {
        // Type 1 is the RADIUS User-Name attribute, and its bytes come from
        // AttributeValueUtil.bytesFromStringOrHex rather than a plain charset conversion.
        return new RadiusAttribute(1, AttributeValueUtil.bytesFromStringOrHex(username));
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

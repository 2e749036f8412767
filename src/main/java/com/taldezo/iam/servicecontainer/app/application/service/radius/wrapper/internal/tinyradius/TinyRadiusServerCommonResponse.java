/*
 * Holds the TinyRadius reply packet shared by the access response classes and does their common
 * work: adding attributes, setting the identifier, listing attributes and encoding. Callers must
 * pass this package's TinyRadiusServerAttribute and TinyRadiusServerAccessRequest instances,
 * because both are cast to reach the library objects. Encoding uses the original request packet
 * twice: once for the message authenticator and once for the response encoding.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius.RadiusMessageAuthenticatorUtil;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttribute;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.RadiusPacket;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
final class TinyRadiusServerCommonResponse {
    private final RadiusPacket response;

    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    public void addAttribute(IamRadiusServerAttribute attribute) {
        // Adds the wrapped RadiusAttribute object itself, so later changes made through the same
        // wrapper still alter the reply before it is packed.
        response.addAttribute(((TinyRadiusServerAttribute)attribute).attribute());
    }

    public void identifier(int identifier) {
        response.setPacketIdentifier(identifier);
    }

    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    public void packPacket(String sharedSecret, ByteBuffer buffer, IamRadiusServerAccessRequest request) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The message authenticator attribute is added before encoding so that it is part of the
        // packet that encodeResponsePacket writes out.
        RadiusMessageAuthenticatorUtil.addMessageAuthenticatorAttributeToResponse(response, ((TinyRadiusServerAccessRequest)request).request(), sharedSecret);
        response.encodeResponsePacket(bos, sharedSecret,((TinyRadiusServerAccessRequest)request).request());
        // The encoded bytes go in at the buffer's current position; a buffer with too little space
        // left throws BufferOverflowException.
        buffer.put(bos.toByteArray());
    }

    public Collection<IamRadiusServerAttribute> attributes() {
        // Uses the same mapping as the request side: new named wrappers around the reply's own
        // attribute objects.
        return ((List<RadiusAttribute>) response.getAttributes())
                      .stream()
                      .map(radiusAttribute ->
                              new TinyRadiusServerAttribute(AttributesNames.attributeName(radiusAttribute.getAttributeType()),
                                                            radiusAttribute)
                      )
                      .collect(Collectors.toList());
    }


}

/*
 * Exposes a decoded TinyRadius request packet through IamRadiusServerAccessRequest, reading every
 * value straight from the wrapped RadiusPacket. Attribute values are converted by type: the
 * address type becomes an InetAddress, the two name types become String, and all other types come
 * back as raw bytes. The package-private request() accessor hands the raw packet to the response
 * classes, which need it to encode their reply.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttribute;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.RadiusPacket;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
class TinyRadiusServerAccessRequest implements IamRadiusServerAccessRequest {
    private final RadiusPacket request;

    @Override
    public Collection<IamRadiusServerAttribute> attributes() {
        // Each call builds new wrappers named through AttributesNames. They share the packet's own
        // RadiusAttribute objects, so setting a value on a returned wrapper changes the request
        // itself.
        return ((List<RadiusAttribute>) request.getAttributes())
                      .stream()
                      .map(radiusAttribute ->
                              new TinyRadiusServerAttribute(AttributesNames.attributeName(radiusAttribute.getAttributeType()),
                                                            radiusAttribute)
                      )
                      .collect(Collectors.toList());
    }

    @Override
    public int identifier() {
        return request.getPacketIdentifier();
    }

    @Override
    @SuppressFBWarnings("DM_DEFAULT_ENCODING")
    public Object attributeValue(int type) {
        // A missing attribute yields null before any type is checked.
        byte[] bytes = (null != request.getAttribute(type) ? request.getAttribute(type).getAttributeData() : null);
        if(null == bytes) {
            return null;
        }
        // NAS-IP-Address
        if (4 == type) {
            // InetAddress.getByAddress accepts only 4- or 16-byte arrays. A 4-byte value becomes
            // an IPv4 address, while 3 bytes, for example, raise UnknownHostException and give
            // null.
            return inetAddressOrNull(bytes);
        }
        // NAS-Identifier or User-Name
        if (32 == type
                || 1 == type) {
            // The bytes are decoded with the platform default charset, so the same bytes can give
            // different text on hosts with different defaults.
            return new String(bytes, Charset.defaultCharset());
        } else {
            return bytes;
        }
    }

    @Override
    public byte[] authenticator() {
        return request.getAuthenticator();
    }

    @Override
    public Optional<String> getUserPassword(String sharedSecret, Supplier<Charset> charsetForPassword) {
        // User-Password
        RadiusAttribute attribute = request.getAttribute(2);
        if (attribute == null) {
            return Optional.empty();
        }
        // The supplier is only called when the attribute exists, and the attribute's data bytes
        // are turned into text with the charset it returns.
        return Optional.of(new String(attribute.getAttributeData(), charsetForPassword.get()));
    }

    RadiusPacket request() {
        return request;
    }

    private static InetAddress inetAddressOrNull(byte[] bytes) {
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}

/*
 * Wraps a decoded TinyRadius packet for the generic server layer and builds log text from it.
 * asLogString gives the packet type name and identifier followed by one line per attribute, with
 * the User-Password value masked, while asLogStringWithoutAttributes stops after the identifier.
 * The package-private packet() accessor lets the context check the packet type and build an access
 * request from the same object.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerPacket;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.RadiusPacket;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
final class TinyRadiusServerPacket implements IamRadiusServerPacket {
    private final RadiusPacket packet;

    @Override
    public int identifier() {
        return packet.getPacketIdentifier();
    }

    @Override
    public Object attributeValue(int type) {
        // Returns the library's attribute object itself, not converted data as the access request
        // wrapper does.
        return packet.getAttribute(type);
    }

    @Override
    public byte[] authenticator() {
        return packet.getAuthenticator();
    }

    public String asLogString() {
        if (packet == null) {
            return null;
        }
        // For example, the first line reads the type name followed by ", ID 7", and each attribute
        // then follows as "name: value" on its own line.
        return packet.getPacketTypeName() + ", ID " + packet.getPacketIdentifier() + "\n" + attributesAsLogString();
    }

    public String asLogStringWithoutAttributes() {
        if (packet == null) {
            return null;
        }
        return packet.getPacketTypeName() + ", ID " + packet.getPacketIdentifier();
    }

    /**
     * Masked values appear as the fixed text [NOT SHOWN]; every other attribute prints the
     * library's getAttributeValue string.
     */
    private String attributesAsLogString() {
        // the User-Password attribute (type 2) is masked
        return ((List<RadiusAttribute>) packet.getAttributes())
                     .stream()
                     .map(radiusAttribute ->
                             AttributesNames.attributeName(radiusAttribute.getAttributeType())
                                     + ": "
                                     + ((radiusAttribute.getAttributeType() == 2) ? "[NOT SHOWN]" : radiusAttribute.getAttributeValue())
                     )
                     .collect(Collectors.joining("\n"));
    }

    public String implementationName() {
        // Gives the runtime class name of the wrapped packet object, or null when there is no
        // packet.
        return packet == null ? null : packet.getClass().getName();
    }

    RadiusPacket packet() {
        return packet;
    }
}

package com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.util.crypto.HmacMD5;
import com.google.common.annotations.VisibleForTesting;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.RadiusPacket;

/**
 * Protection against Blast-RADIUS attack using the Message-Authenticator.
 */
public final class RadiusMessageAuthenticatorUtil {

    private static final ELogger LOG = ELoggerFactory.getLogger(RadiusMessageAuthenticatorUtil.class);

    /**
     * Byte length of both the Message-Authenticator value (an HMAC-MD5 digest) and the Request
     * Authenticator used as key input.
     */
    private static final int MESSAGE_AUTHENTICATOR_LENGTH = 16;

    /**
     * Verifies that the Message-Authenticator attribute contained in a Radius request packet has a value which matches
     * the expected value. Refers to {@link #validateMessageAuthenticator(RadiusPacket, RadiusPacket, String)}
     * validateMessageAuthenticator.
     */
    public static boolean verifyMessageAuthenticatorOfRequest(RadiusPacket request, String sharedSecret) {
        // A request is keyed with its own Request Authenticator, so the same packet serves as both
        // arguments.
        return validateMessageAuthenticator(request, request, sharedSecret);
    }

    /**
     * Verifies that the Message-Authenticator attribute contained in a Radius response has a value which matches the
     * expected value. Refers to {@link #validateMessageAuthenticator(RadiusPacket, RadiusPacket, String)}
     * validateMessageAuthenticator.
     */
    public static boolean verifyMessageAuthenticatorOfResponse(RadiusPacket response, RadiusPacket request, String sharedSecret) {
        // A response is keyed with the Request Authenticator of the request it answers, not with
        // its own authenticator field.
        return validateMessageAuthenticator(response, request, sharedSecret);
    }

    /**
     * Adds a Message-Authenticator attribute to a Radius request.
     */
    public static void addMessageAuthenticatorAttributeToRequest(RadiusPacket request, String sharedSecret) {

        // Anything other than an Access-Request is refused before the packet is changed.
        if (request.getPacketType() != RadiusPacket.ACCESS_REQUEST) {
            throw new ViolationException("Radius packet is not of type Access-Request but is of type %s".formatted(request.getPacketTypeName()));
        }

        addMessageAuthenticatorAttribute(request, request.getAuthenticator(), sharedSecret);
    }

    /**
     * Adds a Message-Authenticator attribute to a Radius response.
     */
    public static void addMessageAuthenticatorAttributeToResponse(RadiusPacket response, RadiusPacket originalRequest, String sharedSecret) {

        if (response.getPacketType() != RadiusPacket.ACCESS_ACCEPT
                && response.getPacketType() != RadiusPacket.ACCESS_REJECT
                && response.getPacketType() != RadiusPacket.ACCESS_CHALLENGE) {
            throw new ViolationException("Radius packet is not of type response but is of type %s".formatted(response.getPacketTypeName()));
        }
        // The key input comes from the original request, so it must be an Access-Request.
        if (originalRequest.getPacketType() != RadiusPacket.ACCESS_REQUEST) {
            throw new ViolationException("Radius request is not of type Access-Request but is of type %s".formatted(originalRequest.getPacketTypeName()));
        }

        addMessageAuthenticatorAttribute(response, originalRequest.getAuthenticator(), sharedSecret);
    }

    /**
     * Checks if the Message-Authenticator attribute contained in a Radius packet has a value which matches the expected
     * value.
     */
    private static boolean validateMessageAuthenticator(RadiusPacket packet, RadiusPacket request, String sharedSecret) {
        // Every failure, including overflow while building the HMAC input, yields false rather
        // than an exception.
        try {

            var messageAuthenticatorAttr = packet.getAttribute(TinyRadiusAttribute.MESSAGE_AUTHENTICATOR_ATTRIBUTE_TYPE);

            if (messageAuthenticatorAttr == null) {
                LOG.info("Message-Authenticator attribute is not present");
                return false;
            }

            byte[] messageAuthenticator = messageAuthenticatorAttr.getAttributeData();

            if (messageAuthenticator == null || messageAuthenticator.length != MESSAGE_AUTHENTICATOR_LENGTH) {
                LOG.info("Message-Authenticator attribute does not have the correct length");
                return false;
            }

            // For a response this authenticator differs from the one in the packet itself.
            byte[] expectedMessageAuthenticator = computeMessageAuthenticatorValue(packet, request.getAuthenticator(), sharedSecret);

            if (!Arrays.equals(expectedMessageAuthenticator, messageAuthenticator)) {
                LOG.info("Message-Authenticator attribute does not match (might also be caused by a wrong shared secret)");
                return false;
            }

            return true;

        } catch (Exception e) {
            LOG.info("Exception while verifying Radius packet: " + e.getMessage());
            return false;
        }
    }

    /**
     * Adds a Message-Authenticator attribute to a given Radius packet.
     */
    private static void addMessageAuthenticatorAttribute(RadiusPacket packet, byte[] requestAuthenticator, String sharedSecret) {

        // A second Message-Authenticator is refused rather than overwriting the first.
        if (packet.getAttribute(TinyRadiusAttribute.MESSAGE_AUTHENTICATOR_ATTRIBUTE_TYPE) != null) {
            throw new ViolationException("Radius packet of type %s already contains a Message-Authenticator".formatted(packet.getPacketTypeName()));
        }
        if (requestAuthenticator == null || requestAuthenticator.length != MESSAGE_AUTHENTICATOR_LENGTH) {
            throw new ViolationException("Invalid or no Request Authenticator");
        }

        try {
            RadiusAttribute messageAuthAttr = newEmptyMessageAuthenticatorAttribute();

            // add an empty Message-Authenticator first; its value is set once computed
            List<RadiusAttribute> attributes = new ArrayList<>(packet.getAttributes());
            // The zero-filled placeholder is inserted first and later filled in place. So the same
            // object must stay in the list given to setAttributes.
            attributes.addFirst(messageAuthAttr);
            packet.setAttributes(attributes);

            byte[] messageAuthenticator = computeMessageAuthenticatorValue(packet, requestAuthenticator, sharedSecret);

            messageAuthAttr.setAttributeData(messageAuthenticator);
        } catch (Exception e) {
            // If computing fails, the zero-filled placeholder stays in the packet and a
            // FailureException is thrown.
            LOG.info("Error while adding Message-Authenticator to radius packet: " + e.getMessage());
            throw new FailureException("Error while adding Message-Authenticator to radius packet: " + e.getMessage(), e);
        }
    }

    /**
     * Computes the value that the Message-Authenticator has to have in the given radius packet.
     */
    @VisibleForTesting
    static byte[] computeMessageAuthenticatorValue(RadiusPacket request, byte[] requestAuthenticator, String sharedSecret) {
        byte[] rawPacket = createRawPacketDataForHmac(request, requestAuthenticator);
        return computeMessageAuthenticator(rawPacket, sharedSecret);
    }

    // Creates the byte sequence for the HMAC-MD5 calculation of the Message-Authenticator. It is composed of all message
    // parts, with the length and the Message-Authenticator value replaced by 0 or empty byte sequences.
    private static byte[] createRawPacketDataForHmac(RadiusPacket packet, byte[] requestAuthenticator) {

        // Sized to the largest legal packet; more attribute bytes make put throw
        // BufferOverflowException.
        var buffer = ByteBuffer.allocate(RadiusPacket.MAX_PACKET_LENGTH);
        // Code and identifier are expected from the packet.
        buffer.put((byte)packet.getPacketType());
        buffer.put((byte)packet.getPacketIdentifier());
        // Length 0
        buffer.putShort((short)0);
        // Request authenticator from request.
        buffer.put(requestAuthenticator);

        // all attributes, with the Message-Authenticator replaced by an empty one
        List<RadiusAttribute> attributes = packet.getAttributes();
        for (RadiusAttribute attr : attributes) {
            // Only the value is zeroed; type and length bytes stay, so the size matches the packet
            // as sent.
            if (attr.getAttributeType() == TinyRadiusAttribute.MESSAGE_AUTHENTICATOR_ATTRIBUTE_TYPE) {
                // Use an empty Message-Authenticator.
                buffer.put(newEmptyMessageAuthenticatorAttribute().writeAttribute());
            } else {
                buffer.put(attr.writeAttribute());
            }
        }

        // Example: 4 header bytes, 16 authenticator bytes and an 18 byte Message-Authenticator (2
        // type and length + 16 value) give 38.
        int packetLength = buffer.position();
        // Update packet length.
        buffer.putShort(2, (short)packetLength);

        return Arrays.copyOf(buffer.array(), packetLength);
    }

    // HMAC-MD5 calculation using shared secrets as key.
    private static byte[] computeMessageAuthenticator(byte[] data, String secret) {
        // The shared secret is keyed as UTF-8 bytes, so it must match the server's secret byte for
        // byte.
        return HmacMD5.hmacMd5(data, secret.getBytes(StandardCharsets.UTF_8));
    }

    private static RadiusAttribute newEmptyMessageAuthenticatorAttribute() {
        return new RadiusAttribute(TinyRadiusAttribute.MESSAGE_AUTHENTICATOR_ATTRIBUTE_TYPE, new byte[MESSAGE_AUTHENTICATOR_LENGTH]);
    }

    private RadiusMessageAuthenticatorUtil() {
        // no instances
    }

}

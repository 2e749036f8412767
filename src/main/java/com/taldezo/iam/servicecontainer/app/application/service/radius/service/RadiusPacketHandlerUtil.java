package com.taldezo.iam.servicecontainer.app.application.service.radius.service;

import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.context.IamRadiusServerContext;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerException;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerResponse;

import java.util.Optional;

/**
 * Static Utility methods for RadiusPacketHandler
 */
final class RadiusPacketHandlerUtil
{

    private RadiusPacketHandlerUtil()
    {
        throw new AssertionError();
    }

    /**
     * Returns the value of the attribute with the given code as a String, if present.
     * @throws IamRadiusServerException if the attribute value is not a String
     */
    static Optional<String> extractStringAttribute(final IamRadiusServerAccessRequest radiusPacket, final int attributeCode)
            throws IamRadiusServerException
    {
        final Object value = radiusPacket.attributeValue(attributeCode);
        if (value != null && !(value instanceof String))
        {
            throw new IamRadiusServerException(
                    "Error parsing attribute with code " + attributeCode + " as string; it is "
                            + value.getClass().getSimpleName());
        }
        return Optional.ofNullable((String)value);
    }


    /**
     * Extracts the attribute {@code State} (code 24) from the Radius access request.
     *
     * @return the RADIUS state attribute from the RADIUS client if present, otherwise empty.
     */
    private static Optional<byte[]> extractStateBytes(final IamRadiusServerAccessRequest request) throws IamRadiusServerException
    {
        // Attribute 24 is State. Clients echo the value they received in an earlier
        // Access-Challenge.
        final Object value = request.attributeValue(24);
        if (value != null && !(value instanceof byte[]))
        {
          throw new IamRadiusServerException(
                  "Error parsing state attribute with code 24 as byte[]; it is "
                          + value.getClass().getSimpleName());
        }
        return Optional.ofNullable((byte[])value);
    }

    static Optional<RadiusSessionId> extractRadiusStateFromAccessRequest(final IamRadiusServerAccessRequest request) throws IamRadiusServerException
    {
        final Optional<byte[]> radiusStateAttribute = extractStateBytes(request);
        // A zero-length State is treated like a missing one, so it never becomes a session id that
        // could match an empty key.
        return radiusStateAttribute.filter(b -> b.length != 0).map(RadiusSessionId::new);
    }

    /**
     * Adds nothing when replyMessage is empty.
     */
    static void addReplyMessage(final IamRadiusServerResponse radiusResponse, final Optional<String> replyMessage)
    {
        replyMessage.ifPresent(m -> radiusResponse.addAttribute(IamRadiusServerContext.createReplyMessageAttribute(m)));
    }

    /**
     * Copies all received Proxy-State attributes (type 33) of the request to the response, in order.
     */
    static void copyProxyStateAttributes(final IamRadiusServerAccessRequest request,
            final IamRadiusServerResponse response)
    {
        // forEachOrdered keeps the request's order, which the response must repeat. Each value is
        // copied as raw bytes.
        request.attributes().stream()
                .filter(attr -> 33L == attr.type())
                .forEachOrdered(attr -> response.addAttribute(IamRadiusServerContext.createProxyStateAttribute(attr.value().bytes())));
    }

}

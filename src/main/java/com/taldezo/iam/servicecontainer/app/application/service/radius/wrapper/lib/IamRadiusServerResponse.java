/*
 * Outgoing RADIUS reply: callers set the identifier and add attributes. packPacket then writes the
 * reply into a ByteBuffer using the shared secret and the request it answers.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;

public interface IamRadiusServerResponse {
    int RADIUS_PACKET_BUFFER_SIZE = 1500;

    void identifier(int identifier);

    void addAttribute(IamRadiusServerAttribute attr);

    void packPacket(String secret, ByteBuffer buffer, IamRadiusServerAccessRequest request) throws IOException;

    Collection<IamRadiusServerAttribute> attributes();
}

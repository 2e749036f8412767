package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib;

public interface IamRadiusServerPacket {

    /**
     * Gets the identifier of the packet.
     *
     * @return The identifier
     */
    int identifier();

    /**
     * Gets the value of the attribute with the given ID.
     *
     * @param attributeId   The ID of the attribute
     * @return The value of the attribute
     */
    Object attributeValue(int attributeId);

    byte[] authenticator();


    /**
     * Like asLogString but leaves out the attributes, keeping attribute values out of the output.
     */
    String asLogStringWithoutAttributes();

    String asLogString();

    String implementationName();
}

package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib;

public interface IamRadiusServerAttribute {
    String name();

    IamRadiusServerAttributeValue value();

    void value(Object value);

    long type();

    /**
     * Shifts the stored length by a signed delta rather than setting it.
     */
    void adjustLength(int specificLength);
}

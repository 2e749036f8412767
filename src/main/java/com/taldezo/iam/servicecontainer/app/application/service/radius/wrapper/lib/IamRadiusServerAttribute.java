package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib;

public interface IamRadiusServerAttribute {
    String name();

    IamRadiusServerAttributeValue value();

    void value(Object value);

    long type();

    /**
     * Cuts the stored data down to its last specificLength bytes; shorter data is left as it is.
     */
    void adjustLength(int specificLength);
}

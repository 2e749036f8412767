/*
 * Attribute value that can be read as text and as raw bytes.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib;

public interface IamRadiusServerAttributeValue {
    @Override
    String toString();

    byte[] bytes();
}

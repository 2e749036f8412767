/*
 * Read view of an incoming RADIUS Access-Request: attributes, identifier, authenticator and lookup
 * by type number. getUserPassword recovers the password with the shared secret, taking the charset
 * from a Supplier.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

public interface IamRadiusServerAccessRequest {
    Collection<IamRadiusServerAttribute> attributes();

    int identifier();

    Object attributeValue(int type);

    byte[] authenticator();

    @SuppressWarnings({"PMD.AvoidCatchingThrowable", "PMD.AvoidCatchingGenericException", "PMD.AvoidRethrowingException", "IllegalCatch"})
    Optional<String> getUserPassword(String sharedSecret, Supplier<Charset> userPasswordEncodingSupplier) throws IamRadiusServerException;

}

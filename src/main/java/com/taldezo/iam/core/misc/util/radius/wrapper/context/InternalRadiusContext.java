/*
 * Contract behind IamRadiusContext: one implementation builds radius clients from connection
 * settings and builds the access-request packets those clients send.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.context;

import com.taldezo.iam.core.misc.util.radius.RadiusConnectionSettings;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAccessRequest;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusClient;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Optional;
import java.util.function.Function;

/**
 * Internal radius util context, providing the radius client and request implementations.
 */
public interface InternalRadiusContext {

    /**
     * Setting up the client may fail with an IOException.
     */
    IamRadiusClient client(RadiusConnectionSettings settings) throws IOException;

    /**
     * The encoder turns a string into bytes; state and nasIdentifier may be empty Optionals.
     */
    IamRadiusAccessRequest prepareRequest(String username, String secretCredential,
            Optional<byte[]> state, Optional<String> nasIdentifier,
            Function<String, byte[]> encoder);

    IamRadiusAccessRequest buildTestletRadiusRequest(String username, String password,
            Charset encoding);

    IamRadiusAccessRequest prepareRequest(String username, String secretCredential,
            Optional<byte[]> state, Optional<String> nasIdentifier);

    /**
     * Initializes this context.
     */
    void initialize();
}

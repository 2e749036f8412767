/*
 * Static entry point for the radius wrapper: every public method fetches one shared
 * InternalRadiusContext and forwards its arguments unchanged. That context is a
 * TinyRadiusInternalContext, created lazily by a memoizing supplier on the first call to any
 * method.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.context;

import com.taldezo.iam.core.misc.util.radius.RadiusConnectionSettings;
import com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius.TinyRadiusInternalContext;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAccessRequest;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusClient;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Radius util context entry point; holds a single, lazily created internal context.
 */
public final class IamRadiusContext {

    /**
     * Guava's memoize runs the constructor at most once, even under concurrent first calls, and
     * returns the same instance afterwards.
     */
    private static final Supplier<InternalRadiusContext> CONTEXT = Suppliers.memoize(TinyRadiusInternalContext::new);

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private IamRadiusContext() {
        throw new AssertionError();
    }

    public static IamRadiusClient createRadiusClient(RadiusConnectionSettings settings)
            throws IOException {
        return ctx().client(settings);
    }

    public static IamRadiusAccessRequest prepareRequest(String username, String secretCredential,
            Optional<byte[]> state, Optional<String> nasIdentifier,
            Function<String, byte[]> encoder) {
        return ctx().prepareRequest(username, secretCredential, state, nasIdentifier, encoder);
    }

    public static IamRadiusAccessRequest buildTestletRadiusRequest(String username,
            String password, Charset encoding) {
        return ctx().buildTestletRadiusRequest(username, password, encoding);
    }

    /**
     * Overload without an encoder; the context decides how the secret credential becomes bytes.
     */
    public static IamRadiusAccessRequest prepareRequest(String username, String secretCredential,
            Optional<byte[]> state, Optional<String> nasIdentifier) {
        return ctx().prepareRequest(username, secretCredential, state, nasIdentifier);
    }

    /**
     * Initializes the radius context.
     */
    public static void initializeRadiusContext() {
        // Creates the shared context first if no earlier call did.
        ctx().initialize();
    }

    private static InternalRadiusContext ctx() {
        return CONTEXT.get();
    }

}

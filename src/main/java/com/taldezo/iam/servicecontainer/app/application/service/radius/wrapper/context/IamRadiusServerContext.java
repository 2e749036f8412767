package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.context;

import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.internal.tinyradius.TinyRadiusServerInternalContext;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttribute;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttributeCreationInfo;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerException;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerPacket;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerResponse;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.NameValueResolved;
import com.google.common.base.Suppliers;

import java.net.DatagramPacket;
import java.nio.charset.Charset;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Static Wrapper for {@link InternalRadiusServerContext}.
 */
public final class IamRadiusServerContext {

    /**
     * Memoized so the implementation is built lazily on the first ctx() call and only once, even
     * under concurrent first calls. Every static method below then shares that single instance.
     */
    private static final Supplier<InternalRadiusServerContext> CONTEXT = Suppliers.memoize(TinyRadiusServerInternalContext::new);

    /**
     * This is the single access point to the shared instance; all the static wrappers delegate
     * through it.
     */
    private static InternalRadiusServerContext ctx() {
        return CONTEXT.get();
    }

    /**
     * This class only exposes static delegates. Throwing here also stops reflective instantiation.
     */
    private IamRadiusServerContext() {
        throw new AssertionError();
    }

    /**
     * Obtaining the instance through ctx() only constructs it and never calls initialize().
     * Initialization happens only here, and each call runs initialize() again on the same
     * instance.
     */
    public static void initializeRadiusServerContext() {
        ctx().initialize();
    }

    /**
     * @return Radius attribute carrying the Fortinet group name
     */
    public static IamRadiusServerAttribute createFortinetGroupnameAttribute(String value) {
        return ctx().createFortinetGroupnameAttribute(value);
    }

    /**
     * @return Radius attribute Reply-Message (18)
     */
    public static IamRadiusServerAttribute createReplyMessageAttribute(String value) {
        return ctx().createReplyMessageAttribute(value);
    }

    /**
     * @return Radius attribute carrying SSO data
     */
    public static IamRadiusServerAttribute createSsoAttribute(String name, String ssoValue) {
        return ctx().createSsoAttribute(name, ssoValue);
    }

    public static IamRadiusServerAttribute createProxyStateAttribute(byte[] value) {
        return ctx().createProxyStateAttribute(value);
    }

    public static IamRadiusServerAttribute createRadiusAttribute(IamRadiusServerAttributeCreationInfo info) {
        return ctx().createRadiusAttribute(info);
    }

    /**
     * Parses a UDP packet to a RADIUS packet.
     *
     * @param packet                     the received UDP packet
     * @param enforceMessageAuthenticator if true => message authenticator must be part of the radius packet else an error is thrown
     */
    public static IamRadiusServerPacket parseUdpPacket(DatagramPacket packet, String sharedSecret, Charset charsetForPassword,
            boolean enforceMessageAuthenticator) throws IamRadiusServerException {

        // Any IamRadiusServerException from the implementation propagates unchanged. If
        // enforceMessageAuthenticator is true, a packet without a Message-Authenticator fails here
        // rather than later.
        return ctx().parse(packet, sharedSecret, charsetForPassword, enforceMessageAuthenticator);
    }

    public static IamRadiusServerResponse initAccessAcceptResponse(String username) {
        return ctx().initAccessAcceptResponse(username);
    }

    /**
     * Per RADIUS, the client echoes the State value in its next Access-Request, which links the
     * challenge round to the reply.
     */
    public static IamRadiusServerResponse initAccessChallengeResponse(byte[] stateBytes) {
        return ctx().initAccessChallengeResponse(stateBytes);
    }

    public static IamRadiusServerResponse initAccessRejectResponse() {
        return ctx().initAccessRejectResponse();
    }

    public static boolean isAccessRequest(IamRadiusServerPacket packet) {
        return ctx().isAccessRequest(packet);
    }

    public static IamRadiusServerAccessRequest toAccessRequest(IamRadiusServerPacket packet) {
        return ctx().toAccessRequest(packet);
    }

    /**
     * Resolves names of allowed attribute values to their named values.
     * <p>
     * Example: Framed-Protocol (7) could have this mapping: { "PPP" to 1L}, { "SLIP" to 2L}, ...
     *
     * @param info information to create an attribute
     * @return a function resolving a value given as string to its named value
     */
    public static Function<String, NameValueResolved> toNamedValue(IamRadiusServerAttributeCreationInfo info) {
        return ctx().toNamedValue(info);
    }

    /**
     * This is the reverse direction of toNamedValue: it maps a numeric value back to its name for
     * the attribute that info describes.
     */
    public static Function<Long, String> toNameFromValue(IamRadiusServerAttributeCreationInfo info) {
        return ctx().toNameFromValue(info);
    }
}

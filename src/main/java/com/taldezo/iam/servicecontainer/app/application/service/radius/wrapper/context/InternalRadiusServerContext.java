package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.context;

import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttribute;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttributeCreationInfo;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerException;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerPacket;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerResponse;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.NameValueResolved;

import java.net.DatagramPacket;
import java.nio.charset.Charset;
import java.util.function.Function;

/**
 * The RADIUS Context.
 */
public interface InternalRadiusServerContext {


    /**
     * Init the RADIUS server context ...
     */
    void initialize();

    /**
     * @return Radius attribute carrying the Fortinet group name
     */
    IamRadiusServerAttribute createFortinetGroupnameAttribute(String value);

    /**
     * @return Radius attribute Reply-Message (18)
     */
    IamRadiusServerAttribute createReplyMessageAttribute(String value);

    /**
     * @return Radius attribute carrying SSO data
     */
    IamRadiusServerAttribute createSsoAttribute(String name, String ssoValue);

    /**
     * @return Radius attribute
     */
    IamRadiusServerAttribute createRadiusAttribute(IamRadiusServerAttributeCreationInfo info);

    /**
     * Parses a UDP packet to a RADIUS packet.
     *
     * @param packet                     the received UDP packet
     * @param sharedSecret               the shared secret
     * @param enforceMessageAuthenticator if true => message authenticator must be part of the radius packet else an error is thrown
     */
    IamRadiusServerPacket parse(DatagramPacket packet, String sharedSecret, Charset charsetForPassword,
            boolean enforceMessageAuthenticator) throws IamRadiusServerException;


    /**
     * @return Radius attribute Proxy-State
     */
    IamRadiusServerAttribute createProxyStateAttribute(byte[] value);


    /**
     * Starts an Access-Accept response for the given user name.
     */
    IamRadiusServerResponse initAccessAcceptResponse(String username);

    /**
     * Starts an Access-Challenge response. stateBytes becomes the State that, per RADIUS, the
     * client sends back with its answer.
     */
    IamRadiusServerResponse initAccessChallengeResponse(byte[] stateBytes);

    /**
     * Starts an Access-Reject response. It takes no user or state input.
     */
    IamRadiusServerResponse initAccessRejectResponse();

    /**
     * Tells whether the parsed packet is an Access-Request. This is the type that toAccessRequest
     * converts.
     */
    boolean isAccessRequest(IamRadiusServerPacket packet);

    /**
     * Gives an Access-Request view of a parsed packet.
     */
    IamRadiusServerAccessRequest toAccessRequest(IamRadiusServerPacket packet);

    /**
     * Resolves names of allowed attribute values to their named values.
     * <p>
     * Example: Framed-Protocol (7) could have this mapping: { "PPP" to 1L}, { "SLIP" to 2L}, ...
     *
     * @param info information to create an attribute
     * @return a function resolving a value given as string to its named value
     */
    Function<String, NameValueResolved> toNamedValue(IamRadiusServerAttributeCreationInfo info);

    /**
     * Maps a numeric attribute value back to its name for the attribute described by info. This is
     * the counterpart of toNamedValue.
     */
    Function<Long, String> toNameFromValue(IamRadiusServerAttributeCreationInfo info);

}

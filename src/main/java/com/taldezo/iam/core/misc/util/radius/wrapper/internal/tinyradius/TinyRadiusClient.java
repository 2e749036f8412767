/*
 * Sends access requests to one radius server through a tinyradius RadiusClient built from the
 * connection settings, and checks each response's Message-Authenticator before wrapping it as a
 * TinyRadiusResponse. The constructor resolves the host and configures timeout, ports and retries.
 * sendReceive and authenticate both encode the password, reset the retry count on the shared
 * client, send and validate. The settings' enforce flag decides whether a response without a
 * Message-Authenticator is accepted.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.core.misc.util.radius.RadiusConnectionSettings;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAccessRequest;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusClient;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusException;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;

import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;

/**
 * Wrapper implementation of radius operations using the tinyradius lib.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
final class TinyRadiusClient implements IamRadiusClient {

    /**
     * Creates a client for the given connection settings.
     */
    public TinyRadiusClient(RadiusConnectionSettings connectionInfo) throws IOException {
        this.connectionInfo = connectionInfo;
        // Host resolution and socket setup happen here, so an unknown host or socket failure
        // surfaces from the constructor.
        this.client = initClient(connectionInfo);
    }

    // attribute id: 1
    public static final int USER_NAME = 1;

    // attribute id: 2
    public static final int USER_PASSWORD = 2;

    // attribute id: 24
    public static final int STATE = 24;

    // attribute id: 32
    public static final int NAS_IDENTIFIER = 32;

    private static final int DEFAULT_ACCOUNTING_PORT = 1813;

    RadiusConnectionSettings connectionInfo;

    RadiusClient client;

    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    @Override
    public IamRadiusResponse sendReceive(IamRadiusAccessRequest request, int maxSendAttempts)
            throws IamRadiusException {

        // The cast needs this package's TinyRadiusAccessRequest; any other IamRadiusAccessRequest
        // throws ClassCastException. The packet returned by withEncodedPassword is both the one
        // sent and the one used for the check.
        final AccessRequest req = TinyRadiusPasswordEncoderUtil.withEncodedPassword(((TinyRadiusAccessRequest)request).getRequest());

        RadiusPacket response = IamRadiusException.wrappingToIamRadiusException(() -> {
            // Changes the retry count on the shared client, so the value stays in effect for later
            // calls.
            client.setRetryCount(maxSendAttempts);
            // Sends to the configured auth port explicitly; authenticate below uses the library's
            // own authenticate call instead.
            RadiusPacket radiusResponse = client.communicate(req, client.getAuthPort());
            // Runs inside the wrapped lambda, so a bad or missing Message-Authenticator ends the
            // call before any TinyRadiusResponse is built.
            validateMessageAuthenticator(req, radiusResponse);
            return radiusResponse;
        });

        return new TinyRadiusResponse(response);
    }

    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    @Override
    public IamRadiusResponse authenticate(IamRadiusAccessRequest request, int maxSendAttempts)
            throws IamRadiusException {

        final AccessRequest req = TinyRadiusPasswordEncoderUtil.withEncodedPassword(((TinyRadiusAccessRequest)request).getRequest());

        RadiusPacket response = IamRadiusException.wrappingToIamRadiusException(() -> {
            client.setRetryCount(maxSendAttempts);
            RadiusPacket radiusResponse = client.authenticate(req);
            validateMessageAuthenticator(req, radiusResponse);
            return radiusResponse;
        });

        return new TinyRadiusResponse(response);
    }

    /**
     * Checks the Message-Authenticator of a given response.
     */
    private void validateMessageAuthenticator(AccessRequest request, RadiusPacket response) {
        // Enforcement off and attribute absent returns at once; enforcement off with the attribute
        // present is still verified, so a wrong value is rejected.
        if (!connectionInfo.isEnforceMessageAuthenticator()
            && response.getAttribute(TinyRadiusAttribute.MESSAGE_AUTHENTICATOR_ATTRIBUTE_TYPE) == null) {
            // not enforced and no Message-Authenticator in response
            return;
        }
        // Verification uses the sent request's authenticator and the client's shared secret.
        if (!RadiusMessageAuthenticatorUtil.verifyMessageAuthenticatorOfResponse(response, request, sharedSecret())) {
            // If the attribute is present, its value did not match, for example because of a wrong
            // shared secret; an absent attribute reaches here only with enforcement on.
            if (response.getAttribute(TinyRadiusAttribute.MESSAGE_AUTHENTICATOR_ATTRIBUTE_TYPE) != null) {
                throw new ViolationException("Message-Authenticator of response is not correct");
            }
            throw new MessageAuthenticatorMissingException("No Message-Authenticator found in response; server is not protected against Blast-Radius attack. To still communicate with this server, disable the 'Enforce Message-Authenticator' flag.");
        }
    }

    @Override
    public String sharedSecret() {
        return client.getSharedSecret();
    }

    @Override
    public String hostname() {
        return client.getHostName();
    }

    @Override
    public int authPort() {
        return client.getAuthPort();
    }

    @Override
    public void close() {
        client.close();
    }

    private static RadiusClient initClient(RadiusConnectionSettings connectionInfo) throws
                                                                                    UnknownHostException,
                                                                                    SocketException {
        // The host is resolved once, and the client gets the textual IP address.
        RadiusClient radiusClient = new RadiusClient(InetAddress.getByName(connectionInfo.getHost()).getHostAddress(),
                                                     connectionInfo.getSharedSecret());
        // Settings give seconds and the socket takes milliseconds, so 5 becomes 5000.
        radiusClient.setSocketTimeout(connectionInfo.getConnectionTimeout() * 1000);
        radiusClient.setAuthPort(connectionInfo.getPort());
        // The accounting port is fixed at 1813, not read from the settings.
        radiusClient.setAcctPort(DEFAULT_ACCOUNTING_PORT);
        radiusClient.setRetryCount(connectionInfo.getMaxRetries());
        return radiusClient;
    }

    @Override
    public RadiusConnectionSettings connectionInfo() {
        return connectionInfo;
    }

}

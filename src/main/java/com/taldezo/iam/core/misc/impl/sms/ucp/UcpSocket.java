/*
 * TCP socket that logs into a UCP server as soon as it is connected. The constructor connects,
 * enables keep-alive and no-delay, sets the read timeout and sends a session-management login. Any
 * IOException closes the socket before it is rethrown. The connect overloads store new credentials
 * and repeat the login on the connected socket. A login that is not acknowledged throws
 * IOException.
 */
package com.taldezo.iam.core.misc.impl.sms.ucp;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * A <code>Socket</code> connection for UCP messages.
 */
public class UcpSocket extends Socket {
    private static final ELogger LOGGER = ELoggerFactory.getLogger(UcpSocket.class);

    private String username;
    private String password;
    /**
     * Used as SO_TIMEOUT in the constructor and as the connect timeout in the three-argument
     * connect.
     */
    private final int readTimeout;


    @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public UcpSocket(String host, int port, String username, String password, int readTimeout) throws UnknownHostException,
            IOException {
        super(host, port);
        try {
            setKeepAlive(true);
            setTcpNoDelay(true);
            // Each read, including the login reply read, throws SocketTimeoutException (an
            // IOException) after this many milliseconds; 0 waits indefinitely.
            setSoTimeout(readTimeout);
            // Credentials must be set before authenticateConnection, which builds the login from
            // these fields.
            this.username = username;
            this.password = password;
            this.readTimeout = readTimeout;

            authenticateConnection();
        } catch (IOException e) {
            // ensure the socket is closed
            try {
                // The caller never receives a reference when the constructor throws, so this is
                // the only place the connected socket can be closed.
                close();
            } catch (IOException innerException) {
                LOGGER.warn(LogTypes.SMS_GATEWAY, "Error closing connection while handling error (see below): "
                        + innerException.getMessage(), innerException);
            }
            // rethrow the exception
            throw e;
        }
    }

    public void connect(SocketAddress endpoint, String aUsername, String aPassword) throws IOException {
        // The stored readTimeout doubles as the connect timeout here.
        super.connect(endpoint, readTimeout);

        this.username = aUsername;
        this.password = aPassword;
        authenticateConnection();
    }

    public void connect(SocketAddress endpoint, int timeout, String aUsername, String aPassword) throws IOException {
        super.connect(endpoint, timeout);

        this.username = aUsername;
        this.password = aPassword;
        authenticateConnection();
    }

    /**
     * Method for authenticating the UCP-session.
     */
    private void authenticateConnection() throws IOException {
        String encoded = UcpSeries60Operation.createSessionManagement(username, password).encode();
        getOutputStream().write(encoded.getBytes(StandardCharsets.US_ASCII));
        // the encoded request contains the password and is therefore not logged
        LOGGER.debug("authenticateConnection: sent session management request");
        byte[] inbuf = new byte[1024];
        // Whatever a single read returns (at most 1024 bytes) is treated as the complete reply.
        int len = getInputStream().read(inbuf);
        String responseString = null;
        // A return value of -1 means the server closed the stream; that case skips decoding and
        // goes to the failure path below.
        if (len > -1) {
            responseString = new String(inbuf, 0, len, StandardCharsets.US_ASCII);
            LOGGER.debug("authenticateConnection: received \"" + responseString + "\"");
            // An ACK ends the login successfully; a NACK falls through to the warning and
            // exception.
            if (((UcpResponse) UcpMessage.decode(responseString)).isAck()) {
                return;
            }
        }
        LOGGER.warn(LogTypes.SMS_GATEWAY, "authenticateConnection: authentication failed. Response was: "
                + (responseString == null ? "[NO-DATA-RECEIVED]" : "\"" + responseString + "\""));
        // In the constructor, this exception is caught and triggers closing the socket.
        throw new IOException("Unable to authenticate to SMSC");
    }
}

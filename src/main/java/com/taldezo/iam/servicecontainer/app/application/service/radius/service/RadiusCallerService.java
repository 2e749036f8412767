/*
 * Declares what a Radius packet handler needs from its caller: keeping an AuthenticationState per
 * RadiusSessionId, counting handled and invalid packets, sending UDP replies and naming the
 * charset for passwords.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.service;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.charset.Charset;

public interface RadiusCallerService {

    void registerSession(RadiusSessionId radiusSessionId, AuthenticationState authenticationState);

    void unregisterSession(RadiusSessionId radiusSessionId);

    void increaseNumberOfHandledPackets();

    void increaseNumberOfInvalidPackets();

    void sendUdpPacket(DatagramPacket udpPacket) throws IOException;

    AuthenticationState authenticationState(RadiusSessionId radiusSessionId);

    Charset charsetForPassword();

}

/*
 * Declares a RADIUS client that sends access requests, each with a caller-given limit on send
 * attempts, returns the IamRadiusResponse, and exposes its connection settings, hostname,
 * authentication port and shared secret.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.lib;

import com.taldezo.iam.core.misc.util.radius.RadiusConnectionSettings;

import java.io.IOException;

/**
 * Holds connection resources; close it, for example with try-with-resources, once requests are
 * done.
 */
public interface IamRadiusClient extends AutoCloseable {


	RadiusConnectionSettings connectionInfo();


	IamRadiusResponse sendReceive(IamRadiusAccessRequest accessRequest, int maxSendAttempts)
			throws IamRadiusException;


	IamRadiusResponse authenticate(IamRadiusAccessRequest accessRequest, int maxSendAttempts)
			throws IamRadiusException;


	String sharedSecret();


	String hostname();


	int authPort();

	@Override
	void close() throws IOException;

}

/*
 * A checked exception that wraps any Exception. wrappingToIamRadiusException runs a Callable and
 * converts any Exception it throws, but leaves Errors unwrapped.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.lib;

import java.util.concurrent.Callable;

public final class IamRadiusException extends Exception {

	public IamRadiusException(Exception cause) {super(cause);}

	public static <T> T wrappingToIamRadiusException(Callable<T> callable) throws IamRadiusException {
		try {
			return callable.call();
		}
		catch (Exception e) {
			throw new IamRadiusException(e);
		}
	}

}

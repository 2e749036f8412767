/*
 * Checked exception for RADIUS server failures. It is built from a message, a wrapped cause, or
 * both, and getUserPassword declares it.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib;

public final class IamRadiusServerException extends Exception {

    public IamRadiusServerException(final Exception origException) {
        super(origException);
    }

    public IamRadiusServerException(final String msg) {
        super(msg);
    }

    public IamRadiusServerException(final String msg, final Exception origException) {
        super(msg, origException);
    }
}

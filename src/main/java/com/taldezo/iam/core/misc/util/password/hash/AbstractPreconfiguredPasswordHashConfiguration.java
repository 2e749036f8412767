package com.taldezo.iam.core.misc.util.password.hash;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Password hash configuration for a password hash algorithm with a preconfigured {@link RawPasswordHash} and {@link PasswordHashEncoder} combination.
 */
@SuppressFBWarnings("UUF_UNUSED_FIELD")
public abstract class AbstractPreconfiguredPasswordHashConfiguration extends PasswordHashConfiguration {

    private RawPasswordHash passwordHash;
    private PasswordHashEncoder encoder;

    /**
     * Creates a hash configuration using a preconfigured {@link RawPasswordHash} and {@link PasswordHashEncoder} combination.
     */
    protected AbstractPreconfiguredPasswordHashConfiguration(RawPasswordHash passwordHash, PasswordHashEncoder encoder) {
        // The pair is passed straight to the superclass; subclasses only fix which hash and
        // encoder combination is used.
        super(passwordHash, encoder);
    }
}

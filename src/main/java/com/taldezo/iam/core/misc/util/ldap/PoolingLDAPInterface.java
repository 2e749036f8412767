package com.taldezo.iam.core.misc.util.ldap;

import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.ExtendedRequest;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPInterface;

/**
 * Look-a-like interface to {@link LDAPInterface}, concrete class {@link LDAPConnectionPool} supports getConnection(),
 * it has methods to handle connection states and especially guarantees that connections are released. Keep this API
 * clean of methods that deal with LDAP connections (connection pool methods are not in this API). Similar to {@link
 * LDAPInterface} - see jdoc above for details.
 */
public interface PoolingLDAPInterface extends LDAPInterface {

    /**
     * Every connection obtained here must be returned through releaseConnection or
     * releaseDefunctConnection. Otherwise the pool runs out of connections.
     */
    LDAPConnection getConnection() throws LDAPException;

    /**
     * Release a connection from usage so that is can be reused.
     *
     * @param connection is a non-null LDAPConnection object.
     */
    void releaseConnection(LDAPConnection connection);

    /**
     * Release a connection from usage and close it because a defunct LDAPException occurred while using it. The
     * connection pool will replace the connection with a new one.
     *
     * @param connection is a non-null LDAPConnection object.
     */
    void releaseDefunctConnection(LDAPConnection connection);

    boolean isSimplePagingSupported();

    void shutdown();

    /**
     * The bind is reverted after it completes, so pooled connections keep their original identity.
     */
    BindResult bindAndRevertAuthentication(String bindDN, String password, Control... controls) throws LDAPException;

    BindResult bindAndRevertAuthentication(BindRequest bindRequest) throws LDAPException;

    /**
     * Extended operations such as password modify go through this call.
     */
    ExtendedResult processExtendedOperation(ExtendedRequest extendedRequest) throws LDAPException;


}

/*
 * Wraps a UnboundID LDAPConnectionPool and forwards every pool operation to it. Only the two
 * constructors and the two bindAndRevertAuthentication overloads go through wrapCall. For those
 * calls, an LDAPException whose result code is UNAVAILABLE, SERVER_DOWN or CONNECT_ERROR is logged
 * at fatal level and then rethrown unchanged. Any other result code, and every other method,
 * behaves exactly as the inner pool does and logs nothing here.
 */
package com.taldezo.iam.core.misc.util.ldap;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.unboundid.ldap.sdk.AbstractConnectionPool;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPConnectionPoolHealthCheck;
import com.unboundid.ldap.sdk.LDAPConnectionPoolStatistics;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldap.sdk.PostConnectProcessor;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.ServerSet;

import java.util.List;
import java.util.Set;

/**
 * decoration of {@link LDAPConnectionPool} that adds proper logging in the event of LDAP errors.
 */
public final class LoggingLDAPConnectionPool extends AbstractConnectionPool {
    /**
     * Set once in a constructor and never replaced. If building the inner pool throws, the
     * exception leaves the constructor, so no wrapper exists around a missing pool.
     */
    private final LDAPConnectionPool connectionPool;

    private static final ELogger LOG = ELoggerFactory.getLogger(LoggingLDAPConnectionPool.class);

    /**
     * Codes are compared as int values against the code of a caught exception. Every other code is
     * rethrown without a log entry.
     */
    private static final List<Integer> CODES_TO_LOG =
            List.of(ResultCode.UNAVAILABLE.intValue(),
                    ResultCode.SERVER_DOWN.intValue(),
                    ResultCode.CONNECT_ERROR.intValue());

    public LoggingLDAPConnectionPool(ServerSet serverSet, BindRequest bindRequest, int initialConnections, int maxConnections)
            throws LDAPException {
        // Building the pool can fail while the first connections are opened. Routing it through
        // wrapCall logs those failures when the code is in CODES_TO_LOG before the caller sees
        // them.
        connectionPool = wrapCall(() -> new LDAPConnectionPool(serverSet, bindRequest, initialConnections, maxConnections));
    }

    public LoggingLDAPConnectionPool(ServerSet serverSet, BindRequest bindRequest, int initialConnections, int maxConnections,
                              PostConnectProcessor postConnectProcessor) throws LDAPException {
        connectionPool = wrapCall(() -> new LDAPConnectionPool(serverSet, bindRequest, initialConnections, maxConnections,
                postConnectProcessor));
    }

    public void close() {
        connectionPool.close();
    }

    public void close(boolean unbindConnections, int threads) {
        connectionPool.close(unbindConnections, threads);
    }

    public boolean isClosed() {
        return connectionPool.isClosed();
    }

    /**
     * Not routed through wrapCall, so failures to hand out a connection reach the caller without
     * the fatal log entry.
     */
    public LDAPConnection getConnection() throws LDAPException {
        return connectionPool.getConnection();
    }

    public void releaseConnection(LDAPConnection ldapConnection) {
        connectionPool.releaseConnection(ldapConnection);
    }

    public void releaseDefunctConnection(LDAPConnection ldapConnection) {
        connectionPool.releaseDefunctConnection(ldapConnection);
    }

    public LDAPConnection replaceDefunctConnection(LDAPConnection ldapConnection) throws LDAPException {
        return connectionPool.replaceDefunctConnection(ldapConnection);
    }

    public Set<OperationType> getOperationTypesToRetryDueToInvalidConnections() {
        return connectionPool.getOperationTypesToRetryDueToInvalidConnections();
    }

    public void setRetryFailedOperationsDueToInvalidConnections(Set<OperationType> operationTypes) {
        connectionPool.setRetryFailedOperationsDueToInvalidConnections(operationTypes);
    }

    public int getCurrentAvailableConnections() {
        return connectionPool.getCurrentAvailableConnections();
    }

    public int getMaximumAvailableConnections() {
        return connectionPool.getMaximumAvailableConnections();
    }

    public LDAPConnectionPoolStatistics getConnectionPoolStatistics() {
        return connectionPool.getConnectionPoolStatistics();
    }

    public String getConnectionPoolName() {
        return connectionPool.getConnectionPoolName();
    }

    public void setConnectionPoolName(String name) {
        connectionPool.setConnectionPoolName(name);
    }

    public LDAPConnectionPoolHealthCheck getHealthCheck() {
        return connectionPool.getHealthCheck();
    }

    public long getHealthCheckIntervalMillis() {
        return connectionPool.getHealthCheckIntervalMillis();
    }

    public void setHealthCheckIntervalMillis(long intervalMillis) {
        connectionPool.setHealthCheckIntervalMillis(intervalMillis);
    }

    protected void doHealthCheck() {
        connectionPool.invokeHealthCheck(null, true);
    }

    public void toString(StringBuilder stringBuilder) {
        connectionPool.toString(stringBuilder);
    }

    public BindResult bindAndRevertAuthentication(BindRequest bindRequest) throws LDAPException {
        // Bind failures are logged only for the listed codes. A rejected bind with some other code
        // is rethrown without logging.
        return wrapCall(() -> connectionPool.bindAndRevertAuthentication(bindRequest));
    }

    public BindResult bindAndRevertAuthentication(String bindDN, String pw, Control[] controls) throws LDAPException {
        return wrapCall(() -> connectionPool.bindAndRevertAuthentication(bindDN, pw, controls));
    }

    public void setCreateIfNecessary(boolean createNewConnectionsIfNecessary) {
        connectionPool.setCreateIfNecessary(createNewConnectionsIfNecessary);
    }

    public void setMaxWaitTimeMillis(long maxWaitTimeInMs) {
        connectionPool.setMaxWaitTimeMillis(maxWaitTimeInMs);
    }

    public void setMaxConnectionAgeMillis(long maxConnectionAgeInMs) {
        connectionPool.setMaxConnectionAgeMillis(maxConnectionAgeInMs);
    }

    public void setHealthCheck(LDAPConnectionPoolHealthCheck healthChecker) {
        connectionPool.setHealthCheck(healthChecker);
    }

    public void setTrySynchronousReadDuringHealthCheck(boolean trySynchronousReadDuringHealthCheck) {
        connectionPool.setTrySynchronousReadDuringHealthCheck(trySynchronousReadDuringHealthCheck);
    }

    /**
     * Unlike Callable, this declares only LDAPException. That lets wrapCall catch and rethrow it
     * without wrapping, so the wrapper's methods keep the same throws clauses as the inner pool.
     */
    @FunctionalInterface
    interface LDAPCallable<T> {
        T call() throws LDAPException;
    }

    // The core logic - calls the internal connection pool and logs anything of interest
    private <T> T wrapCall(LDAPCallable<T> call) throws LDAPException {
        // The result of the call is returned as is. Runtime exceptions are not caught, so they
        // pass through without logging.
        try {
            return call.call();
        } catch (LDAPException e) {
            logIfNecessary(e);
            // The same exception object is thrown again, so callers can handle it as if no wrapper
            // were present.
            throw e; // re-throw so that all behavior is the same IF this is wrapping the connection pool
        }
    }

    private static void logIfNecessary(LDAPException e) {
        // The exception is turned into an LDAPResult to read its code. For example, a SERVER_DOWN
        // failure carries code 81, which is in CODES_TO_LOG, so logFatalMessage runs with it.
        LDAPResult result = e.toLDAPResult();
        if (CODES_TO_LOG.contains(result.getResultCode().intValue())) {
            logFatalMessage(result.getResultCode());
        }
    }

    private static void logFatalMessage(ResultCode resultCode) {
        // The message holds the code's name and its number, for example "code = 81" for
        // SERVER_DOWN, under the LDAP_AD_ACCESS log type.
        LOG.fatal(LogTypes.LDAP_AD_ACCESS, "Encountered exception with LDAP connection. Error: %s, code = %d"
                .formatted(resultCode.getName(), resultCode.intValue()));
    }
}

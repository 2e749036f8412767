package com.taldezo.iam.common.api.domain.service;

/**
 * Interface used to define an intercepting API that can be invoked via the interceptor service to either veto or
 * augment a call path in airlock IAM.
 * <p/>
 * If the invocation is vetoed an {@link Exception} containing the vetoing reason must be thrown, the message of which
 * will be passed to the caller which requested the invocation. If an interceptor is vetoing a request, the request
 * should be expected to fail without any further warnings. In other words, to all calling features, it should appear
 * to them as if whatever error source the interceptor used to veto the request was the real cause.
 */
public interface Interceptor {
}

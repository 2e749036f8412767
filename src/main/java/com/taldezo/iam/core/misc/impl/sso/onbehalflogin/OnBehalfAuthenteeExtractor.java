/*
 * Defines how an Authentee for a given store id is built from the HTTP context and the on-behalf
 * login values, with failures reported as AuthenticatorException.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;

import java.util.Map;

import org.apache.hc.core5.http.protocol.HttpContext;

public interface OnBehalfAuthenteeExtractor {
    Authentee createAuthentee(String storeId, HttpContext context, Map<String, Object> onBehalfLoginCtx) throws AuthenticatorException;
}

/*
 * Lets header verifier factories be chosen by configuration; every method comes from
 * HttpSignatureHeadersVerifierFactory.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpSignatureHeadersVerifierFactory;

public interface HttpSignatureHeadersVerifierConfig extends HttpSignatureHeadersVerifierFactory { }

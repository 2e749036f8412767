/*
 * Marks certificate loader factories as configurable here; all behaviour comes from
 * HttpSignatureCertificateLoaderFactory.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.signature.key.HttpSignatureCertificateLoaderFactory;

public interface HttpSignatureCertificateLoaderConfig extends HttpSignatureCertificateLoaderFactory { }

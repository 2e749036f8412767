package com.taldezo.iam.fido.api.domain.model;

import com.taldezo.iam.base.api.domain.model.Entity;

/**
 * This interface is a general {@link FidoCredential} and does not reveal its properties.
 */
public interface FidoCredential extends Entity<FidoCredential> {
}

/*
 * Holds the raw SPNEGO token bytes, as returned by SpnegoTicketExtractor for validation.
 */
package com.taldezo.iam.authentication.domain.model.kerberos;

public record SpnegoTicket(byte[] rawTicket) {}

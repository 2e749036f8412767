/*
 * Extracts a SPNEGO ticket from the Authorization header of the current request by checking for
 * the Negotiate scheme, stripping it and Base64-decoding the remainder into a SpnegoTicket.
 */
package com.taldezo.iam.authentication.infrastructure.service.kerberos;

import com.taldezo.iam.authentication.domain.model.kerberos.SpnegoTicket;
import com.taldezo.iam.authentication.domain.model.kerberos.SpnegoTicketExtractor;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class SpnegoTicketExtractorImpl implements SpnegoTicketExtractor {

  private static final String HTTP_AUTHORIZATION_HEADER = "Authorization";
  private static final String HEADER_VALUE_NEGOTIATE = "Negotiate";
  private static final String SPNEGO_PREFIX = HEADER_VALUE_NEGOTIATE + " ";

  private final Provider<HttpServletRequest> request;

  @Inject
  public SpnegoTicketExtractorImpl(Provider<HttpServletRequest> request) {
    this.request = request;
  }

  @Override
  public Optional<SpnegoTicket> extractSpnegoTicketHeader() {
    // Any step can end in empty: "  Negotiate   abc=" trims to "Negotiate   abc=", passes the
    // case-sensitive prefix check, and trimToNull leaves "abc=" to decode, whereas "Negotiate "
    // alone loses its trailing space in the first trim and fails the prefix check.
    return Optional.ofNullable(request.get().getHeader(HTTP_AUTHORIZATION_HEADER))
      .map(StringUtils::trim)
      .filter(header -> header.startsWith(SPNEGO_PREFIX))
      .map(header -> Strings.CS.removeStart(header, SPNEGO_PREFIX))
      .map(StringUtils::trimToNull)
      .map(Base64::decodeBase64) // decoding the string
      .map(SpnegoTicket::new);
  }

}

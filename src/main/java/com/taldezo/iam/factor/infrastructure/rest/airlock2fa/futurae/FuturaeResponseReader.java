package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.exception.FuturaeServerUnavailableException;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.common.infrastructure.restclient.RestResponse;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException.FuturaeErrorResponseType;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeErrorResponse;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.function.Function;

/** Provides a standardized pre-processor for Futurae REST responses. */
public final class FuturaeResponseReader {

  /**
   * Post-processes the Futurae response by first checking if an error status code is received. In
   * that case the response is turned into a {@link FuturaeErrorResponseException} (enriched with a
   * {@link FuturaeErrorResponse} if one can be parsed) which is then part of a {@link
   * Result#failure(Object)}. If the response does not indicate an error, the given {@code
   * responseClass} is used to parse the result using {@code #readEntity(Class)}.
   *
   * <p>This method is usually used as the response mapper function when issuing a {@link
   * com.taldezo.iam.common.infrastructure.restclient.RestClient#read(RestRequest, Function)}
   * operation.
   *
   * <p>Should the received response be a {@link FuturaeErrorResponseType#SERVER_ERROR SERVER_ERROR}
   * a {@link FuturaeServerUnavailableException} is thrown (which is not thrown for the other error
   * types).
   *
   * @param response the response to post-process as described above
   * @param responseClass the class in which to parse the response if it succeeded
   * @param originalRequest the original request (used to provide a helpful exception message) in
   *     case the response is an error response
   */
  public static <R> Result<R, FuturaeErrorResponseException> readResponse(
      RestResponse response, Class<R> responseClass, RestRequest originalRequest) {
    // Errors are checked before any readEntity, so an error body is never parsed as responseClass.
    // A 5xx response leaves this method as a thrown FuturaeServerUnavailableException, not as a
    // failure Result.
    return ifErrorResponse(response, originalRequest)
        .map(error -> failure(responseClass, error))
        .orElseGet(() -> Result.result(response.readEntity(responseClass)));
  }

  /**
   * Works like {@link #readResponse(RestResponse, Class, RestRequest)} but does not parse the
   * response if it is a non-error response. This allows successful responses to be parsed later,
   * e.g., using a {@link com.fasterxml.jackson.databind.ObjectMapper object mapper}.
   *
   * @param response the response to post-process as described above
   * @param originalRequest the original request for better exception messages
   * @param throwIfError a function which is called if {@code response} describes an error response;
   *     the function must return the throwable which will be thrown by this method
   * @param <E> the type of {@code throwable} to be thrown
   * @throws E to indicate an error
   */
  public static <E extends Throwable> void ifErrorResponseThrow(
      RestResponse response,
      RestRequest originalRequest,
      Function<FuturaeErrorResponseException, E> throwIfError)
      throws E {
    // A 5xx response throws FuturaeServerUnavailableException inside ifErrorResponse, before
    // throwIfError is called. The function therefore only sees 4xx errors.
    Optional<FuturaeErrorResponseException> error = ifErrorResponse(response, originalRequest);
    if (error.isPresent()) {
      throw throwIfError.apply(error.get());
    }
  }

  /**
   * responseClass only fixes the type parameter R, so the failure Result matches the caller's
   * success type.
   */
  private static <R> Result<R, FuturaeErrorResponseException> failure(
      @SuppressWarnings("unused") Class<R> responseClass, FuturaeErrorResponseException error) {
    return Result.failure(error);
  }

  private static Optional<FuturaeErrorResponseException> ifErrorResponse(
      RestResponse response, RestRequest originalRequest) {

    return ifError(response)
        .map(
            type -> {
              String message =
                  String.format(
                      "Request %s to Futurae failed with status code %s.",
                      originalRequest.getDescription(), response.statusInfo().getStatusCode());
              // Throwing here escapes the Optional.map lambda and every caller. For 5xx the error
              // body is never read.
              if (type == FuturaeErrorResponseType.SERVER_ERROR) {
                throw new FuturaeServerUnavailableException(message, response.invokedUri());
              }
              Optional<FuturaeErrorResponse> futuraeErrorResponse =
                  tryMappingToFuturaeErrorResponse(response);
              if (futuraeErrorResponse.isPresent()) {
                message = message + " Futurae error response: " + futuraeErrorResponse.get() + ".";
              }
              return new FuturaeErrorResponseException(type, message);
            });
  }

  /**
   * Only parse failures reported as ProcessingException are tolerated. They just drop the extra
   * detail from the message. Any other exception propagates.
   */
  private static Optional<FuturaeErrorResponse> tryMappingToFuturaeErrorResponse(
      RestResponse response) {
    try {
      return Optional.ofNullable(response.readEntity(FuturaeErrorResponse.class));
    } catch (ProcessingException e) {
      return Optional.empty();
    }
  }

  private static Optional<FuturaeErrorResponseType> ifError(RestResponse response) {
    // 400 must be tested before the CLIENT_ERROR family because 400 is itself in that family. With
    // the order swapped, BAD_REQUEST would never be returned.
    if (Response.Status.BAD_REQUEST.getStatusCode() == response.status()) {
      return Optional.of(FuturaeErrorResponseType.BAD_REQUEST);
    }
    if (Response.Status.Family.CLIENT_ERROR.equals(response.statusInfo().getFamily())) {
      return Optional.of(FuturaeErrorResponseType.CLIENT_ERROR);
    }
    if (Response.Status.Family.SERVER_ERROR.equals(response.statusInfo().getFamily())) {
      return Optional.of(FuturaeErrorResponseType.SERVER_ERROR);
    }
    // 1xx, 2xx and 3xx responses, and codes that fall in no family, are not treated as errors.
    return Optional.empty();
  }

  private FuturaeResponseReader() {
    // hidden
  }
}

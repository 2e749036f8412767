/*
 * Fetches a QR code image from a URI supplied by the caller and returns it as a PNG string wrapped
 * in Airlock2FAQrCodeImage. The URI's scheme and host must first equal those of the configured
 * Futurae server. A GET request built from the URI's path and query then goes through the
 * RestClient. The body is capped at 10,000 bytes, decoded by ImageIO and re-encoded as PNG. Any
 * step that fails ends in a FailureException.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.core.misc.util.ImageUtils;
import com.taldezo.iam.factor.application.configuration.airlock2fa.FuturaeServerConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.ByteStreams;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;

import javax.imageio.ImageIO;

public final class QrCodeImageReaderImpl implements QrCodeImageReader {
  private final RestClient client;
  /**
   * Reference for the scheme and host checks; only those two parts of it are compared.
   */
  private final URI serverUrl;

  @Inject
  public QrCodeImageReaderImpl(FuturaeServerConfig serverConfig) {
    client = serverConfig.getRestClient();
    serverUrl = serverConfig.getServerURI();
  }

  /**
   * Lets tests pass a RestClient and server URI directly instead of a FuturaeServerConfig.
   */
  @VisibleForTesting
  QrCodeImageReaderImpl(RestClient client, URI serverUrl) {
    this.client = client;
    this.serverUrl = serverUrl;
  }

  @Override
  public Airlock2FAQrCodeImage retrieveFrom(URI uri) throws FailureException {
    // Validation runs before any request is built, so a URI with another scheme or host never
    // causes a network call.
    final URL url = validateUrl(uri);

    return new Airlock2FAQrCodeImage(
        ImageUtils.imageAsString(downloadImage(url), ImageUtils.ImageFormat.PNG));
  }

  /**
   * A MalformedURLException from toURL, such as for a protocol with no handler, is wrapped in a
   * FailureException.
   */
  private URL validateUrl(URI uri) {
    try {
      final URL url = uri.toURL();
      ensureProtocolMatchesServerUrl(url);
      ensureHostnameMatchesServerUrl(url);
      return url;
    } catch (MalformedURLException e) {
      throw new FailureException(e);
    }
  }

  private void ensureProtocolMatchesServerUrl(URL url) {
    // The comparison is exact string equality: a server scheme of https and a URL protocol of http
    // fail with "Expected protocol to be 'https' but was 'http'".
    if (!serverUrl.getScheme().equals(url.getProtocol())) {
      throw new FailureException(
          String.format(
              "Expected protocol to be '%s' but was '%s'", serverUrl.getScheme(), url.getProtocol()));
    }
  }

  private void ensureHostnameMatchesServerUrl(URL url) {
    // The hosts must be equal strings, so a subdomain of the server host is rejected as well.
    if (!serverUrl.getHost().equals(url.getHost())) {
      throw new FailureException(
          String.format(
              "Expected hostname to be '%s', but was '%s'", serverUrl.getHost(), url.getHost()));
    }
  }

  private BufferedImage downloadImage(URL url) {
    RestRequest request = createRequest(url);
    InputStream response = sendRequest(request);
    return toBufferedImage(response);
  }

  private RestRequest createRequest(URL url) {
    try {
      return RestRequestFactory.newGetRequest(url);
    } catch (URISyntaxException e) {
      throw new FailureException("URL given to download the QR code is invalid", e);
    }
  }

  private InputStream sendRequest(RestRequest request) {
    return client.read(
        request,
        response -> {
          // Any non-2xx status, such as 404, stops here before the body is touched.
          if (response.statusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
            throw new FailureException(
                String.format(
                    "Call to retrieve QR code was not successful,  status code is '%d'",
                    response.status()));
          }

          // Buffering loads the body into memory so the stream stays readable after the mapper
          // returns; false means nothing could be buffered.
          if (!response.response().bufferEntity()) {
            throw new FailureException("Unable to buffer retrieved QR code");
          }

          // we need to limit the response here as it could be arbitrary large
          return ByteStreams.limit(response.readEntity(InputStream.class), 10_000);
        });
  }

  private BufferedImage toBufferedImage(InputStream response) {
    try {
      // ImageIO.read returns null when no registered reader recognizes the bytes, which can also
      // happen for a body cut off at the 10,000-byte limit.
      return Optional.ofNullable(ImageIO.read(response))
          .orElseThrow(() -> new FailureException("Could not decode server's response into a QR code"));
    } catch (IOException e) {
      throw new FailureException(
          "An error occurred while converting the server's response into a QR code", e);
    }
  }
}

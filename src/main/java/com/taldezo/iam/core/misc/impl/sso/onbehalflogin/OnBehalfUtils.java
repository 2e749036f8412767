/*
 * Reads an HTTP response body into a String, decoding it with the charset named in the entity's
 * content type, or UTF-8 when none is named. A response without an entity yields an empty string,
 * and read failures surface as OnBehalfLoginStepException.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;

public final class OnBehalfUtils {

  public static String extractResponseContent(ClassicHttpResponse response) throws OnBehalfLoginStepException {
    HttpEntity entity = response.getEntity();
    if (entity == null) {
      return "";
    }
    // try-with-resources closes the entity stream whether reading succeeds or throws.
    try (InputStream content = entity.getContent()) {
      return IOUtils.toString(content, getContentEncoding(entity));
    } catch (IOException e) {
      throw new OnBehalfLoginStepException("Error while extracting the GET response content.", e);
    }
  }

  private static String getContentEncoding(HttpEntity entity) {
    // Lenient parsing tolerates malformed content-type headers; a null result is checked before
    // its charset is used.
    ContentType contentType = ContentType.parseLenient(entity.getContentType());
    if (contentType != null && contentType.getCharset() != null) {
      return contentType.getCharset().name();
    }
    // Falls back to UTF-8 when the entity reports no charset.
    return StandardCharsets.UTF_8.name();
  }

  private OnBehalfUtils() {
  }

}

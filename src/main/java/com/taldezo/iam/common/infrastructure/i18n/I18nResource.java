/*
 * Holds one merged i18n JSON payload with its hash and creation time. It writes that payload to a
 * servlet response, either as a full 200 body or as an empty 304, following the HTTP
 * conditional-request headers.
 */
package com.taldezo.iam.common.infrastructure.i18n;

import com.taldezo.iam.common.infrastructure.ResponseBodyWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Builder(builderClassName = "I18nResourceBuilder")
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class I18nResource {

  @Getter
  String content;

  @Getter
  String contentHash;

  @Getter
  long lastModified;

  /**
   * Reports not newer only when If-Modified-Since equals lastModified to the second and
   * If-None-Match equals contentHash. For example, lastModified 1500 ms and a header of 1000 ms
   * both truncate to 1000, so the ETag decides.
   */
  public boolean isMoreRecentThan(I18nRequest request) {
    if (request.getIfModifiedSince() == -1) {
      return true;
    }
    if (withSecondsPrecision(request.getIfModifiedSince()) != withSecondsPrecision(lastModified)) {
      return true;
    }
    if (request.getEtag().isEmpty()) {
      return true;
    }
    return !contentHash.equals(request.getEtag().get());
  }

  private long withSecondsPrecision(long time) {
    return TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(time));
  }

  public void applyTo(I18nRequest i18nRequest) {
    HttpServletResponse resp = i18nRequest.getResponse();
    // Set the mime type
    resp.setContentType("application/json");
    resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
    resp.addDateHeader("Date", System.currentTimeMillis());
    // These headers are added before the status is chosen, so a 304 also carries the current ETag
    // and Last-Modified.
    resp.addDateHeader("Last-Modified", getLastModified());
    // Set the content hash (ETag)
    resp.addHeader("ETag", getContentHash());
    // Caching related
    resp.addHeader("Cache-Control", "public, max-age=0");

    // In case the requested resource has been updated, then 200.
    // If not, then reply with 304.
    if (isMoreRecentThan(i18nRequest)) {
      resp.setStatus(HttpServletResponse.SC_OK);
      ResponseBodyWriter.writeBodyWithoutCommittingResponse(getContent(), resp);
    } else {
      resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
    }
  }
}

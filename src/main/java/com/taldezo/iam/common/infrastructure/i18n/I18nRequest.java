/*
 * Wraps one servlet request and response pair, together with the path settings needed to locate
 * i18n JSON. From these it derives the resource identifier, the default and custom resource paths,
 * and the conditional-request headers. Each factory takes the resource from the request's path
 * info and can tag it with a resource set name. The cache keys entries by the identifier and loads
 * product and custom JSON through the two paths. I18nResource reads the headers to choose between
 * 200 and 304.
 */
package com.taldezo.iam.common.infrastructure.i18n;

import com.taldezo.iam.base.domain.service.uri.IamUriBuilder;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.file.Path;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class I18nRequest {

  @Getter
  private HttpServletRequest request;
  @Getter
  private HttpServletResponse response;

  private String basePath;
  private String defaultI18nPath;
  private String customI18nPath;
  @Getter
  private UiResourceIdentifier uiResourceIdentifier;

  /**
   * With all three path parts empty, the default and custom paths are built from identical pieces
   * and so come out equal.
   */
  public static I18nRequest createI18nRequest(HttpServletRequest request, HttpServletResponse response) {
    // Requires non-null path info, since Path.of throws NullPointerException on null.
    Path resource = Path.of(request.getPathInfo());
    UiResourceIdentifier uiResourceIdentifier = UiResourceIdentifier.withoutResourceSet(resource);
    return i18nRequestBuilder(request, response)
        .defaultI18nPath("").customI18nPath("").basePath("")
        .uiResourceIdentifier(uiResourceIdentifier).build();
  }

  public static I18nRequest createI18nRequest(HttpServletRequest request, HttpServletResponse response,
                                              String basePath, String defaultI18nPath, String customI18nPath) {
    Path resource = Path.of(request.getPathInfo());
    UiResourceIdentifier uiResourceIdentifier = UiResourceIdentifier.withoutResourceSet(resource);
    return i18nRequestBuilder(request, response)
        .defaultI18nPath(defaultI18nPath).customI18nPath(customI18nPath).basePath(basePath)
        .uiResourceIdentifier(uiResourceIdentifier).build();
  }

  public static I18nRequest createI18nRequest(HttpServletRequest request, HttpServletResponse response,
                                              String basePath, String defaultI18nPath, String customI18nPath, String uiResourceSetName) {
    Path resource = Path.of(request.getPathInfo());
    UiResourceIdentifier uiResourceIdentifier = UiResourceIdentifier.withResourceSet(resource, uiResourceSetName);
    return i18nRequestBuilder(request, response)
        .defaultI18nPath(defaultI18nPath).customI18nPath(customI18nPath).basePath(basePath)
        .uiResourceIdentifier(uiResourceIdentifier).build();
  }

  private static I18nRequestBuilder i18nRequestBuilder(HttpServletRequest request, HttpServletResponse response) {
    return I18nRequest.builder()
        .request(request)
        .response(response);
  }

  /**
   * Returns -1 when the header is absent, and getDateHeader throws IllegalArgumentException when
   * the value is not a date.
   */
  public long getIfModifiedSince() {
    if (request.getHeader("If-Modified-Since") != null) {
      return request.getDateHeader("If-Modified-Since");
    }
    return -1;
  }

  public Optional<String> getEtag() {
    return Optional.ofNullable(request.getHeader("If-None-Match"));
  }

  public String getDefaultResourcePath() {
    return IamUriBuilder.fromPath(basePath).path(defaultI18nPath).path(uiResourceIdentifier.getResource()).build()
        .getPath();
  }

  public String getCustomResourcePath() {
    IamUriBuilder customResourcePath = IamUriBuilder.fromPath(basePath);
    // A present set name goes right after the base path, so each set gets its own custom directory
    // while every set shares the default path.
    uiResourceIdentifier.getResourceSetName().ifPresent(customResourcePath::path);
    return customResourcePath.path(customI18nPath).path(uiResourceIdentifier.getResource()).build().getPath();
  }
}

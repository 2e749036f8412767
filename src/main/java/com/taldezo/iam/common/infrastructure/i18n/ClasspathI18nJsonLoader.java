/*
 * Reads a JSON document from the classpath by resolving the requested name under a fixed base
 * path, and returns it parsed as a map. Read errors surface as IllegalStateException.
 */
package com.taldezo.iam.common.infrastructure.i18n;

import com.taldezo.iam.base.misc.json.JsonCoding;
import com.google.common.io.Resources;

import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ClasspathI18nJsonLoader implements I18nJsonLoader {

  private final String basePath;

  @Override
  public Map<String, Object> loadJson(String jsonResource) {
    try {
      // Joins the base and the name as URI path segments, so base "i18n" and name "en.json" become
      // "i18n/en.json".
      String path = UriBuilder.fromPath(basePath).path(jsonResource).build().getPath();
      URL url = Resources.getResource(path);
      String text = Resources.toString(url, StandardCharsets.UTF_8);
      return JsonCoding.fromJson(text);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}

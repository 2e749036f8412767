/*
 * Treats the requested name as a filesystem path and parses that file as UTF-8 JSON into a map.
 */
package com.taldezo.iam.common.infrastructure.i18n;

import com.taldezo.iam.base.misc.json.JsonCoding;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class FileI18nJsonLoader implements I18nJsonLoader {

  @Override
  public Map<String, Object> loadJson(String jsonResource) {
    var resourceFile = Path.of(jsonResource);
    // The reader is closed whether parsing succeeds or fails, and a missing file becomes
    // IllegalStateException.
    try (var reader = Files.newBufferedReader(resourceFile, StandardCharsets.UTF_8)) {
      return JsonCoding.fromJson(reader);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}

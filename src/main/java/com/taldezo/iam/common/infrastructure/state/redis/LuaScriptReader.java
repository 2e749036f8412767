/*
 * Static helper that loads Lua scripts from the classpath as UTF-8 text, optionally with a code
 * fragment placed on its own line before the script.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class LuaScriptReader {

  /**
   * Reads the lua script with given filename into a string.
   *
   * @param scriptFile script file
   * @return lua script
   */
  public static String readLuaScript(String scriptFile) {
    try {
      // The path resolves relative to RedisStateRepository's package unless it starts with a
      // slash. A missing resource and an I/O error both surface as FailureException.
      try (InputStream inputStream = RedisStateRepository.class.getResourceAsStream(scriptFile)) {
        if (inputStream == null) {
          throw new FailureException("Cannot find redis script %s".formatted(scriptFile));
        }
        return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
      }
    } catch (IOException e) {
      throw new FailureException(e);
    }
  }

  public static String readLuaScript(String scriptFile, String fragment) {
    return fragment + "\n" + readLuaScript(scriptFile);
  }

  private LuaScriptReader() {
    // hide
  }
}

package com.taldezo.iam.saml2.infrastructure.plugin;

import com.sun.identity.shared.debug.IDebug;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/**
 * Routes debug output of the OpenSSO library to {@link LoggerImpl}.
 */
public class DebugImpl implements IDebug {

  /**
   * Maps an exact message, or a message prefix, to the level used instead of the caller's. Only
   * error() consults it.
   */
  private static final Map<String, Level> LEVEL_OVERRIDE = new HashMap<>();

  static {
    // These two logout errors are logged at INFO instead of WARNING.
    LEVEL_OVERRIDE.put("processLogoutRequest : invalid Name ID received", Level.INFO);
    LEVEL_OVERRIDE.put("processLogoutRequest : Could not create session from token ID", Level.INFO);
  }

  private final String debugInstanceName;

  public DebugImpl(String strDebugName) {
    debugInstanceName = strDebugName;
  }

  /**
   * Returns the name/id of the debug instance.
   */
  @Override
  public String getName() {
    return debugInstanceName;
  }

  /**
   * Returns the current state of debug.
   */
  @Override
  public int getState() {
    return ON;
  }

  /**
   * Ignored.
   *
   * @param level New debug level
   */
  @Override
  public void setDebug(int level) {
  }

  /**
   * Ignored.
   */
  @Override
  public void setDebug(String strDebugLevel) {
  }

  @Override
  public boolean messageEnabled() {
    // Debug output depends on the shared logger. Warnings and errors are always reported as
    // enabled.
    return LoggerImpl.isDebugEnabled();
  }

  @Override
  public boolean warningEnabled() {
    return true;
  }

  @Override
  public boolean errorEnabled() {
    return true;
  }

  @Override
  public void message(String message, Throwable th) {
    logMessage(Level.FINE, message, th);
  }

  @Override
  public void warning(String message, Throwable th) {
    logMessage(Level.WARNING, message, th);
  }

  @Override
  public void error(String message, Throwable th) {
    // Errors are logged at WARNING by default unless an override below matches.
    Level level = getLevelForMessage(Level.WARNING, message);
    logMessage(level, message, th);
  }

  @Override
  public void resetDebug(String mf) {
  }

  private void logMessage(Level level, String message, Throwable th) {
    // Null or blank messages are dropped, even when a Throwable is attached.
    if (StringUtils.isNotBlank(message)) {
      LoggerImpl.log(level, message, th);
    }
  }

  /**
   * Giving chance to log some well known messages with a changed/adjusted Level.
   * @param proposedLevel the originally proposed level by the caller
   * @param message the message to log
   * @return the level to be taken into account
   */
  private Level getLevelForMessage(Level proposedLevel, String message) {
    // A null message would fail in startsWith below, so it keeps the proposed level.
    if (StringUtils.isEmpty(message)) {
      return proposedLevel;
    }

    // Exact match first, then prefixes. If several prefixes match, HashMap iteration order decides
    // which one wins.
    final Level level = LEVEL_OVERRIDE.get(message);
    if (level!=null) {
      return level;
    }

    for (final Map.Entry<String, Level> entry : LEVEL_OVERRIDE.entrySet()) {
      if (message.startsWith(entry.getKey())) {
        return entry.getValue();
      }
    }

    return proposedLevel;
  }

}

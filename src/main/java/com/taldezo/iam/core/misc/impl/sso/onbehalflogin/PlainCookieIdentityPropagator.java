/*
 * Writes a cookie whose value comes from a template resolved against the authentee's roles,
 * username, audit token and context data. propagateIdentity resolves the template first, only to
 * check whether the result is empty. When it is empty, emptyCookieValueBehavior decides between
 * throwing and logging then returning false. Otherwise the work is handed to the base class, and
 * createUnencodedValue supplies the cookie value by resolving the same template again. Both fields
 * are set at construction, through the builder or the plugin properties, and are only read
 * afterwards.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.impl.sso.AbstractCookiePropagatorBase;
import com.taldezo.iam.core.misc.impl.sso.IdentityPropagatorUtils;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.util.TemplateUtils;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Propagates roles, username, or context data in a cookie.
 */
@SuppressWarnings("checkstyle:MissingJavadocType")
@Plugin(description = "An identity propagator that sets a cookie with the defined name and other parameters. " +
    "The cookieValue can be a composition of the roles of a user, its username and some context data of the user. " +
    "The propagation fails by default if the \"Cookie Value\" gets resolved to an empty string (configurable).")
@NoArgsConstructor
public class PlainCookieIdentityPropagator extends AbstractCookiePropagatorBase {

  private static final ELogger LOG = ELoggerFactory.getLogger(PlainCookieIdentityPropagator.class);

  /**
   * Template holding ${KEY} placeholders; the keys are those put into the map built by
   * replaceTemplates, and text outside ${ } stays literal.
   */
  @StringProperty(description = "The cookie value to be used for identity propagation.<p>Use the special value " +
      "\"${ROLES}\" to use the user's roles as the value of the cookie. The roles are represented as comma-separated " +
      "list (e.g. admin,empoloyee,user).</p><p>Use the special value \"${USERNAME}\" to use the user's " +
      "username as the value of the cookie.</p><p>Use the special value \"${AUDIT_TOKEN}\" to use the user's " +
      "audit token (set by IAM) as the value of the cookie.</p><p>Use the special value \"${context-data-field}\" " +
      "to use the user's context data field as the value of the cookie.</p><p>It is possible to use a combination " +
      "of the special values and some static text that doesn't get replaced. Make sure the static part is not " +
      "enclosed with ${ and }.</p>",
      optional = false,
      exampleValues = {"${ROLES}", "${USERNAME}", "${USERNAME}@{hostname}", "${USERNAME}@{other-context-data-field}",
          "${USERNAME}@{subdomain}.static.com", "${AUDIT_TOKEN}"})
  private String cookieValue;

  /**
   * Consulted only when the resolved value is null or empty; the plugin default is FAIL.
   */
  @EnumProperty(description = "Behavior when the resulting cookie value is empty.",
      optional = true,
      defaultValue = "FAIL")
  private EmptyCookieValueBehavior emptyCookieValueBehavior;

  /**
   * Lets callers build an instance directly, passing the generic cookie settings to the base class
   * and keeping the template and empty-value behavior here.
   */
  @Builder
  public PlainCookieIdentityPropagator(String cookieName, String cookiePath, String cookieDomain,
                                       boolean setSecureFlag, String urlEncodingScheme, int maxAge,
                                       String cookieValue, EmptyCookieValueBehavior emptyCookieValueBehavior) {
    super(cookieName, cookiePath, cookieDomain, setSecureFlag, urlEncodingScheme, maxAge);
    this.cookieValue = cookieValue;
    this.emptyCookieValueBehavior = emptyCookieValueBehavior;
  }

  @Override
  public boolean propagateIdentity(Authentee authentee, HttpServletRequest request, HttpServletResponse responseToClient,
                                   List<KeyMultiValue> additionalInformationToPropagate,
                                   final Map<String, Object> parameters) throws IdentityPropagatorException {
    String resolvedCookieValue = replaceTemplates(authentee, parameters);
    // isEmpty is true for null and for "", but a whitespace-only result such as " " counts as a
    // value and is written as the cookie.
    if(StringUtils.isEmpty(resolvedCookieValue)) {
      // value is empty
      switch (emptyCookieValueBehavior) {
        case FAIL:
          // The message quotes the raw template, not the resolved value, so the configuration that
          // produced nothing can be identified.
          throw new IdentityPropagatorException("The resulting cookie value is empty, tried to resolve the template \"" +
              cookieValue + "\".");
        case IGNORE:
          LOG.info("Not writing cookie " + LogUtil.quote(this.getCookieName()) + " because it has no value.");
          // Returning false reports that nothing was propagated, and the base class is never
          // called, so no cookie is written.
          return false;
        default:
          // Only reachable if the enum gains a constant that this switch does not handle.
          throw new IllegalStateException("Unsupported behavior: " + emptyCookieValueBehavior);
      }
    }
    // we have a value. Just forward to super class
    return super.propagateIdentity(authentee, request, responseToClient, additionalInformationToPropagate, parameters);
  }

  @Override
  protected String createUnencodedValue(Authentee authentee, final Map<String, Object> parameters) {
    // Returns the resolved template unencoded; it is the same resolution propagateIdentity has
    // already checked for emptiness.
    return replaceTemplates(authentee, parameters);
  }

  /**
   * Replace templates with contents from the authentee's attributes.
   * @param authentee the authentee used to resolve the templates.
   * @param parameters additional parameters (additional protocol parameters etc.) used to resolve templates
   * @return the resolved value, potentially en empty String.
   */
  private String replaceTemplates(Authentee authentee, final Map<String, Object> parameters) {
    // A fresh map per call keeps values from one authentee out of another's resolution.
    Map<String, Object> map = Maps.newHashMap();
    // Roles are joined with a bare comma, so the roles admin and user give "admin,user", and no
    // roles give "".
    map.put("ROLES", Joiner.on(",").join(IdentityPropagatorUtils.getRolesFromMap(authentee, parameters)));
    map.put("USERNAME", IdentityPropagatorUtils.getUsernameFromMap(authentee, parameters));
    map.put("AUDIT_TOKEN", IdentityPropagatorUtils.getAuditTokenFromMap(parameters));

    // one could also have a field that is both a context data field and one of the parameters above.
    for (String contextKey : authentee.getContextDataContainer().keySet()) {
      // These entries are inserted after the built-in keys, so a context data field named ROLES,
      // USERNAME or AUDIT_TOKEN replaces the built-in value in this template.
      map.put(contextKey, authentee.getContextDataContainer().get(contextKey));
    }

    return TemplateUtils.replaceFromMap(cookieValue, map);
  }

  /**
   * Defines when the propagation should fail or ignore when the resulting cookie value is empty.
   */
  @SuppressWarnings("checkstyle:MissingJavadocType")
  @AllArgsConstructor
  public enum EmptyCookieValueBehavior implements EnumPropertyTranslator {
    /**
     * FAIL throws IdentityPropagatorException, naming the template that resolved to nothing.
     */
    FAIL("Fail with exception"),
    /**
     * IGNORE logs at info level and reports no propagation, without writing a cookie.
     */
    IGNORE("Ignore and do not set any cookie");

    private final String displayString;

    /**
     * Returns the human-readable label given to each constant, which serves as its display text
     * for EnumPropertyTranslator.
     */
    public String getDisplayValue() {
      return displayString;
    }
  }

}

/*
 * Keeps an immutable list of the authentication methods a user has passed, as a flow attribute
 * scoped across multiple flows. Instances come only from the two factories, mergeWith, or
 * demapify, all of which go through the copying constructor. mapify and demapify convert the list
 * to and from MapifiedValues under the "methods" key, one element at a time through
 * AuthenticationMethodMapificationUtils.
 */
package com.taldezo.iam.authentication.domain.model.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.collection.IamCollections;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.flow.api.domain.model.session.MultiFlowScopedFlowAttribute;
import com.taldezo.iam.flow.shared.domain.model.session.AuthenticationMethodMapificationUtils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class SuccessfulAuthenticationMethods
    implements MultiFlowScopedFlowAttribute<SuccessfulAuthenticationMethods> {

  private static final String METHODS_KEY = "methods";

  private final List<AuthenticationMethod> authenticationMethods;

  public static SuccessfulAuthenticationMethods initSuccessfulAuthenticationMethods(
      AuthenticationMethod... methods) {
    return new SuccessfulAuthenticationMethods(List.of(methods));
  }

  public static SuccessfulAuthenticationMethods initSuccessfulAuthenticationMethods(
      Collection<AuthenticationMethod> methods) {
    return new SuccessfulAuthenticationMethods(methods);
  }

  /**
   * List.copyOf yields an unmodifiable list and throws on a null collection or null elements, so
   * the stored list never holds nulls. The varargs factory's List.of rejects nulls the same way.
   */
  private SuccessfulAuthenticationMethods(Collection<AuthenticationMethod> methods) {
    authenticationMethods = List.copyOf(methods);
  }

  public List<AuthenticationMethod> getAuthenticationMethods() {
    return List.copyOf(authenticationMethods);
  }

  public String getDescription() {
    return joinedIds();
  }

  @Override
  public SuccessfulAuthenticationMethods mergeWith(SuccessfulAuthenticationMethods newAttribute) {
    Collection<AuthenticationMethod> merged = IamCollections.mergeCollections(authenticationMethods,
        newAttribute.getAuthenticationMethods());
    return initSuccessfulAuthenticationMethods(merged);
  }

  public MapifiedValues mapify() {
    return MapifiedValuesBuilder.mapifiedValues()
        .putIfNotEmpty(METHODS_KEY, AuthenticationMethodMapificationUtils.mapifyAuthenticationMethods(authenticationMethods))
        .build();
  }

  public static SuccessfulAuthenticationMethods demapify(MapifiedValues values) {
    return new SuccessfulAuthenticationMethods(values.demapifyList(METHODS_KEY, AuthenticationMethodMapificationUtils::demapifyAuthenticationMethod));
  }

  /**
   * Methods with ids "pwd" and "otp" give "pwd, otp". An empty list gives an empty string.
   */
  private String joinedIds() {
    return authenticationMethods.stream()
        .map(AuthenticationMethod::getId)
        .collect(Collectors.joining(", "));
  }

}

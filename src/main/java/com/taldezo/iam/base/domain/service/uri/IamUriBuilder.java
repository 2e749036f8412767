/*
 * Holds each URI component separately, as optional strings plus an ordered list of query name and
 * value pairs, so that parts can be set or replaced one at a time. fromUri fills the fields from a
 * parsed URI using its raw, already encoded forms, while the setters encode their input with
 * Jersey's UriComponent. build joins the parts back into text and parses it with URI.create. Once
 * an opaque scheme-specific part is held, every setter for authority, path or query throws.
 */
package com.taldezo.iam.base.domain.service.uri;

import com.taldezo.iam.base.misc.collection.Pair;
import com.google.common.net.InetAddresses;
import org.glassfish.jersey.uri.UriComponent;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.taldezo.iam.base.misc.collection.Pair.pair;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;

/**
 * Builds URIs.
 */
public final class IamUriBuilder {

  private static final String SLASH = "/";

  private Optional<String> path = empty();
  private Optional<String> scheme = empty();
  /**
   * Set only by fromUri for an opaque URI; when present, build skips authority, path and query.
   */
  private Optional<String> schemaSpecificPartForOpaque = empty();
  private Optional<String> userInfo = empty();
  private Optional<String> host = empty();
  private Optional<String> port = empty();
  /**
   * A list rather than a map keeps insertion order and repeated names, so queryParam("a", 1, 2)
   * renders as a=1&a=2.
   */
  private List<Pair<String, String>> queryParameters = new ArrayList<>();
  private Optional<String> fragment = empty();

  private IamUriBuilder() {
  }

  public static IamUriBuilder uriBuilder() {
    return new IamUriBuilder();
  }

  public static IamUriBuilder fromUri(URI uri) {
    IamUriBuilder iamUriBuilder = new IamUriBuilder();
    iamUriBuilder.fragment = ofNullable(uri.getRawFragment());
    if (uri.isOpaque()) {
      iamUriBuilder.scheme = ofNullable(uri.getScheme());
      // For an opaque URI only the scheme, this part and the fragment are kept; the other fields
      // stay empty.
      iamUriBuilder.schemaSpecificPartForOpaque = of(uri.getRawSchemeSpecificPart());
      return iamUriBuilder;
    }
    iamUriBuilder.scheme = ofNullable(uri.getScheme());
    if (uri.getRawAuthority() != null) {
      iamUriBuilder.userInfo = ofNullable(uri.getRawUserInfo());
      iamUriBuilder.host = ofNullable(uri.getHost());
      // -1 is how URI reports an absent port.
      if (uri.getPort() != -1) {
        iamUriBuilder.port = of(String.valueOf(uri.getPort()));
      }
    }
    // An empty raw path is left unset rather than stored as an empty string.
    if (uri.getRawPath() != null && !uri.getRawPath().isEmpty()) {
      iamUriBuilder.path = of(uri.getRawPath());
    }
    if (uri.getRawQuery() != null && !uri.getRawQuery().isEmpty()) {
      iamUriBuilder.queryParameters = splitQueryParameters(uri.getRawQuery());
    }

    return iamUriBuilder;
  }

  public static IamUriBuilder fromUri(String uri) {
    URI uriObj = URI.create(uri);
    return fromUri(uriObj);
  }

  public static IamUriBuilder fromPath(String path) {
    return new IamUriBuilder().path(path);
  }

  public URI build() {
    String uri = schemeToString();
    if (schemaSpecificPartForOpaque.isPresent()) {
      uri += schemaSpecificPartForOpaque.get();
    } else { // if uri is hierarchical
      uri += authorityToString() + pathToString() + queryParametersToString();
    }
    uri += fragmentToString();

    return URI.create(uri);
  }

  public IamUriBuilder scheme(String scheme) {
    this.scheme = ofNullable(scheme);
    return this;
  }

  public IamUriBuilder userInfo(String user) {
    verifyUriIsNotOpaque();
    if (user == null) {
      userInfo = empty();
      return this;
    }
    userInfo = of(encode(user, UriComponent.Type.USER_INFO));
    return this;
  }

  public IamUriBuilder host(String host) {
    verifyUriIsNotOpaque();
    if (host == null) {
      this.host = empty();
      return this;
    }
    // IP literals recognised by Guava are stored as given; any other name goes through host
    // encoding.
    if (!InetAddresses.isMappedIPv4Address(host) && !InetAddresses.isUriInetAddress(host)) {
      this.host = of(encode(host, UriComponent.Type.HOST));
    } else {
      this.host = of(host);
    }
    return this;
  }

  public IamUriBuilder port(int port) {
    verifyUriIsNotOpaque();
    // -1 clears the port, matching how fromUri reads it.
    if (port != -1) {
      this.port = of(String.valueOf(port));
    } else {
      this.port = empty();
    }
    return this;
  }

  public IamUriBuilder replacePath(String pathToReplaceWith) {
    verifyUriIsNotOpaque();
    String encodedPath = encode(pathToReplaceWith, UriComponent.Type.PATH);
    path = of(encodedPath);
    return this;
  }

  public IamUriBuilder path(String pathToAppend) {
    verifyUriIsNotOpaque();
    String encodedPathToAppend = encode(pathToAppend, UriComponent.Type.PATH);
    // A missing path counts as ending in a slash, so a piece appended to no path is stored
    // unchanged.
    boolean pathEndsInSlash = path.map(s -> s.endsWith(SLASH)).orElse(true);
    boolean pathToAppendStartsInSlash = encodedPathToAppend.startsWith(SLASH);
    // The branches keep exactly one slash at the join: a/ plus /b, a plus b, and a plus /b all
    // give a/b.
    if (pathEndsInSlash && pathToAppendStartsInSlash) {
      path = of(path
        .map(p -> p + encodedPathToAppend.substring(1))
        .orElse(encodedPathToAppend));
    } else if (!pathEndsInSlash && !pathToAppendStartsInSlash) {
      path = of(path
        .map(p -> p + SLASH + encodedPathToAppend)
        .orElse(encodedPathToAppend));
    } else {
      path = of(path
        .map(p -> p + encodedPathToAppend)
        .orElse(encodedPathToAppend));
    }
    return this;
  }

  public IamUriBuilder replaceQuery(String query) {
    verifyUriIsNotOpaque();
    // The string is split as given and not encoded, unlike the values passed to queryParam.
    queryParameters = splitQueryParameters(query);
    return this;
  }

  public IamUriBuilder queryParam(String name, Object... values) {
    verifyUriIsNotOpaque();
    // With no values, even the name is not added.
    if (values == null || values.length == 0) {
      // ignoring empty input
      return this;
    }
    String encodedName = encode(name, UriComponent.Type.QUERY_PARAM);

    Stream.of(values)
      .map(Object::toString)
      .map(value -> encode(value, UriComponent.Type.QUERY_PARAM))
      .forEach(v -> queryParameters.add(pair(encodedName, v)));
    return this;
  }

  public IamUriBuilder replaceQueryParam(String name, Object... values) {
    verifyUriIsNotOpaque();
    String encodedName = encode(name, UriComponent.Type.QUERY_PARAM);
    // Pairs with other names come first and the new pairs are appended, so replacing a in a=1&b=2
    // with 3 gives b=2&a=3.
    queryParameters = Stream.concat(
      queryParameters.stream().filter(pair -> !pair.getFirst().equals(encodedName)),
      Arrays.stream(values).map(v -> pair(encodedName, encode(v.toString(), UriComponent.Type.QUERY_PARAM))))
      .collect(Collectors.toCollection(ArrayList::new));
    return this;
  }

  public IamUriBuilder fragment(String fragment) {
    // Not checked against opacity, because build appends the fragment to opaque URIs too.
    if (fragment == null) {
      this.fragment = empty();
      return this;
    }
    this.fragment = of(encode(fragment, UriComponent.Type.FRAGMENT));
    return this;
  }

  private void verifyUriIsNotOpaque() {
    if (schemaSpecificPartForOpaque.isPresent()) {
      throw new IllegalArgumentException("Schema specific part is opaque");
    }
  }

  private String encodeQuery() {
    return queryParameters.stream()
      .map(param -> param.getFirst() + "=" + param.getSecond())
      .collect(Collectors.joining("&"));
  }

  private String encode(String s, UriComponent.Type type) {
    return UriComponent.contextualEncode(s, type);
  }

  /**
   * Any one of user info, host or port is enough to make build emit the // prefix.
   */
  private boolean hasAuthority() {
    return userInfo.isPresent() || host.isPresent() || port.isPresent();
  }

  private static List<Pair<String, String>> splitQueryParameters(String query) {
    if (query == null || query.isEmpty()) {
      return new ArrayList<>();
    }
    return Arrays.stream(query.split("&"))
      .map(IamUriBuilder::splitQueryParameter)
      .collect(Collectors.toCollection(ArrayList::new));
  }

  private static Pair<String, String> splitQueryParameter(String parameter) {
    // Splits at the first equals sign only, so a=b=c gives name a and value b=c. A bare flag gets
    // an empty value and is rendered back as flag=.
    String[] parts = parameter.split("=", 2);
    if (parts.length == 2) {
      return Pair.pair(parts[0], parts[1]);
    }
    if ((parts.length == 1) && (!parts[0].startsWith("="))) {
      return Pair.pair(parts[0], "");
    }
    return null;
  }

  private String fragmentToString() {
    return fragment
      .map(f -> "#" + f)
      .orElse("");
  }

  private String queryParametersToString() {
    if (!queryParameters.isEmpty()) {
      return "?" + encodeQuery();
    }
    return "";
  }

  private String pathToString() {
    String result = "";
    if (path.isPresent()) {
      // When an authority is present, a relative path needs a leading slash; otherwise host h and
      // path p would run together as hp.
      if (hasAuthority() && !path.get().isEmpty() && path.get().charAt(0) != '/') {
        result += SLASH;
      }
      result += path.get();
    }
    return result;
  }

  private String authorityToString() {
    String result = "";
    if (hasAuthority()) {
      result += "//";
      result += userInfo
        .map(user -> user + "@")
        .orElse("");
      result += host.orElse("");
      result += port
        .map(p -> ":" + p)
        .orElse("");
    }
    return result;
  }

  private String schemeToString() {
    return scheme
      .map(s -> s + ":")
      .orElse("");
  }

}

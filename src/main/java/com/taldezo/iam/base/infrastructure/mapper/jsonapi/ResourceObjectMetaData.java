/*
 * Collects per-resource JSON:API extras (self link, relationships, meta) filled from a source
 * element by Orika, then copies them onto a resource object. The builder overload of applyTo
 * copies the link and relationships and must run before build; the object overload sets meta and
 * runs after build. The with methods and both applyTo overloads return this for chaining.
 */
package com.taldezo.iam.base.infrastructure.mapper.jsonapi;

import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.data.Relationship;
import ch.ergon.restal.jsonapi.document.data.Relationships;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.util.Optional;

public final class ResourceObjectMetaData {
  private Optional<URI> selfLink = Optional.empty();
  private Relationships relationships = new Relationships();
  private Optional<Metadata> metaData = Optional.empty();

  public ResourceObjectMetaData withSelfLink(URI link) {
    this.selfLink = Optional.of(link);
    return this;
  }

  public ResourceObjectMetaData withRelationship(String key, Relationship relationship) {
    relationships.addRelationship(key, relationship);
    return this;
  }

  public ResourceObjectMetaData applyTo(ResourceObject.Builder<?> resourceObjectBuilder) {
    selfLink.ifPresent(link -> resourceObjectBuilder.linkSelf(link));

    // Guards against Relationships holding a null map; each entry is added to the builder under
    // its key.
    if (relationships.getRelationships() != null) {
      relationships
          .getRelationships()
          .entrySet()
          .forEach(
              entry ->
                  resourceObjectBuilder.withRelationship(entry.getKey(), entry.getValue()));
    }

    return this;
  }

  public ResourceObjectMetaData applyTo(ResourceObject<?> resourceObject) {
    // When no meta was set, the resource object's meta is left untouched.
    metaData.ifPresent(meta -> resourceObject.setMeta(meta));

    return this;
  }

  public ResourceObjectMetaData withMetaData(Metadata meta) {
    this.metaData = Optional.of(meta);
    return this;
  }

  @SuppressFBWarnings(justification = "generated code")
  public Optional<URI> getSelfLink() {
    return selfLink;
  }

  @SuppressFBWarnings(justification = "generated code")
  public Relationships getRelationships() {
    return relationships;
  }

  @SuppressFBWarnings(justification = "generated code")
  public Optional<Metadata> getMetaData() {
    return metaData;
  }
}

/*
 * Converts objects to and from MapifiedValues; the static getInstance fetches the implementation
 * from the legacy plugin injector instead of constructing one.
 */
package com.taldezo.iam.common.domain.service.mapification;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.application.dependency.injection.LegacyPluginInjectorFactory;

public interface Mapifier {

  MapifiedValues mapify(Object object);

  <T> T demapify(MapifiedValues mapifiedValues);

  static Mapifier getInstance() {
    return LegacyPluginInjectorFactory.getInjector().getInstance(Mapifier.class);
  }
}

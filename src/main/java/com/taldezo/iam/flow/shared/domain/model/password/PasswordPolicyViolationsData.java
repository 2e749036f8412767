/*
 * Step result data that carries password policy violations and round-trips them under a single
 * key. Each violation goes through the shared Mapifier instance in both directions, so mapify and
 * demapify must keep the same key and mapifier.
 */
package com.taldezo.iam.flow.shared.domain.model.password;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor
public class PasswordPolicyViolationsData implements StepResultData {

   private static final String VIOLATIONS_KEY = "violations";

   @NonNull List<PasswordPolicyViolation> violations;

   public MapifiedValues mapify() {
      return MapifiedValuesBuilder.mapifiedValues()
            .putIfNotEmpty(VIOLATIONS_KEY, MapificationUtils.mapifyCollection(violations, Mapifier.getInstance()::mapify))
            .build();
   }

   public static PasswordPolicyViolationsData demapify(MapifiedValues values) {
      return new PasswordPolicyViolationsData(values.demapifyList(VIOLATIONS_KEY, Mapifier.getInstance()::demapify));
   }

}

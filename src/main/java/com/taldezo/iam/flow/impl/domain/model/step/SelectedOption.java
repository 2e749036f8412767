/*
 * Internal result data holding the name of a chosen subflow option, built either from a name or
 * from an Option. mapify and demapify round-trip it through a one-entry map under "name". Lombok's
 * @Value makes it immutable, and the private constructor leaves the static factories and demapify
 * as the only ways to create one.
 */
package com.taldezo.iam.flow.impl.domain.model.step;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.InternalStepResultData;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SelectedOption implements InternalStepResultData {
    private static final String NAME_KEY = "name";

    @NonNull
    String name;

    public static SelectedOption selectedOption(String optionName) {
        return new SelectedOption(optionName);
    }

    public static SelectedOption selectedOption(Option option) {
        // Only the option's name is kept, so the rest of the Option is dropped.
        return new SelectedOption(option.getName());
    }

    @Override
    public String toString() {
        // Prints as "selected option: " followed by the name, replacing Lombok's generated
        // toString.
        return "selected option: " + name;
    }

    public MapifiedValues mapify() {
        Map<String, Object> values = new HashMap<>();

        values.put(NAME_KEY, name);

        return new MapifiedValues(values);
    }

    public static SelectedOption demapify(MapifiedValues values) {
        // A missing "name" entry fails Lombok's @NonNull check with NullPointerException. A
        // non-String value throws ClassCastException at the cast.
        return new SelectedOption((String) values.get(NAME_KEY));
    }
}

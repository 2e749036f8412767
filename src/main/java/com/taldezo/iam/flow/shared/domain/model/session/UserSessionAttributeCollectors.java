/*
 * Supplies a stream Collector that gathers user-session attributes into a new
 * UserSessionAttributes. Each element goes through addAttribute, so a later attribute of the same
 * runtime class replaces an earlier one. A null element fails its precondition.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;

import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.stream.Collector;

public final class UserSessionAttributeCollectors {

    private UserSessionAttributeCollectors() {
    }

    public static Collector<UserSessionScopedFlowAttribute<?>, UserSessionAttributes, UserSessionAttributes> toUserSessionAttributes() {
        return Collector.of(
                UserSessionAttributes::initUserSessionAttributes,
                accumulator(),
                combiner()
        );
    }

    private static BinaryOperator<UserSessionAttributes> combiner() {
        return (first, second) -> {
            // attributes() hands out copies, so merged-in entries do not share instances with the
            // second container. Where both partial results hold the same class, the second one's
            // entry wins.
            second.attributes().forEach(first::addAttribute);
            return first;
        };
    }

    private static BiConsumer<UserSessionAttributes, UserSessionScopedFlowAttribute<?>> accumulator() {
        return (userSessionAttributes, attribute) -> userSessionAttributes.addAttribute(attribute);
    }

}

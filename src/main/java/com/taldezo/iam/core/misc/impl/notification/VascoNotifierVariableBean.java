/*
 * Supplies the two placeholder keys, $USERNAME$ and $SERIALID$, that a notifier can replace in its
 * message text; getVariables returns both enum constants in declaration order.
 */
package com.taldezo.iam.core.misc.impl.notification;

import java.util.List;

public class VascoNotifierVariableBean extends AbstractNotifierVariableBean {

    public static final String USERNAME_KEY = "$USERNAME$";
    public static final String SERIALID_KEY = "$SERIALID$";

    public enum Variable implements NotifierVariableInterface {
        USERNAME(USERNAME_KEY),
        SERIALID(SERIALID_KEY);

        private final String key;

        Variable(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    @Override
    public List<NotifierVariableInterface> getVariables() {
        return List.of(Variable.values());
    }
}

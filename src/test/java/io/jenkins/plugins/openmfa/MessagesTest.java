/*
 * Calls every no-argument method of the generated Messages class that returns a String and
 * requires a non-blank result, so each message key resolves.
 */
package io.jenkins.plugins.openmfa;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void everyKeyResolves() throws Exception {
        for (Method method : Messages.class.getDeclaredMethods()) {
            // Methods that take format arguments are skipped because they cannot be called without
            // arguments.
            if (method.getParameterCount() == 0 && method.getReturnType() == String.class) {
                // a key missing from Messages.properties throws here
                assertFalse(((String) method.invoke(null)).isBlank(), method.getName());
            }
        }
    }
}

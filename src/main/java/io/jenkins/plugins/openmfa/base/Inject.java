/*
 * Marker annotation kept at runtime and allowed only on fields; it has no members, so only its
 * presence carries meaning.
 */
package io.jenkins.plugins.openmfa.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Inject {
}

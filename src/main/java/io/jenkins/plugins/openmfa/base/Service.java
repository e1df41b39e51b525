/*
 * Marker annotation kept at runtime and allowed only on types, with an optional string value that
 * is empty when left out.
 */
package io.jenkins.plugins.openmfa.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Service {

	String value() default "";
}

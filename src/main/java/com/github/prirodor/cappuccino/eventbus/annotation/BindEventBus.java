/*
 * Defines a runtime-retained annotation for methods, so it can be read by reflection, with one
 * string value that defaults to "Nothing".
 */
package com.github.prirodor.cappuccino.eventbus.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface BindEventBus {
    String value() default "Nothing";
}

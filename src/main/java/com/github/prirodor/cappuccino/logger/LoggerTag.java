/*
 * Runtime-retained class annotation giving Logger's tag; an empty value falls back to the class's
 * simple name.
 */
package com.github.prirodor.cappuccino.logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface LoggerTag {
    String value();
}

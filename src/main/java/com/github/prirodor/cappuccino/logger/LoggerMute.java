/*
 * Runtime-retained class annotation; Logger checks it by reflection and drops that class's leveled
 * messages.
 */
package com.github.prirodor.cappuccino.logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface LoggerMute {
}

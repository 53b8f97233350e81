/*
 * Stand-in for the host's plug-in scanner annotation: marks a constructor parameter that the host
 * supplies (one of its services) rather than the plug-in.
 */
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface ComponentImport {

    String value() default "";
}

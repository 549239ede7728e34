package com.fennotec.coot;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation applied to a method indicating that that method is a method that was translated
 * from a macro from C code and should therefore be ignored by all {@link java.lang.StackTraceElement}
 * related methods for the purpose of getting macro invocation location information.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TranslatedMacro
{
}

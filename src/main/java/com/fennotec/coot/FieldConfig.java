/*
 * Runtime-visible field annotation carrying an integer offset, readable by reflection while the
 * program runs.
 */
package com.fennotec.coot;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldConfig
{
    int offset();
}

// Stand-in for ActiveAndroid's @Column (see com.activeandroid.ActiveAndroid): a Model field
// stored in the column name; index gives the column an index of its own, fields that share an
// indexGroups name get one index together.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();

    boolean index() default false;

    String[] indexGroups() default {};
}

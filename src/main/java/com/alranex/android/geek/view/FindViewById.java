/*
 * Marks a field for reflective view lookup. Runtime retention lets GeekActivity.inject read it,
 * and the field target limits it to fields.
 */
package com.alranex.android.geek.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be filled with the view of the given id when the owner's setContentView runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FindViewById {
    /**
     * The view id passed to findViewById; a missing id leaves the field null.
     */
    int id();
}

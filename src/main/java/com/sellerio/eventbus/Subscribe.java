package com.sellerio.eventbus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-argument method as a handler of events of its parameter type and of its subtypes.
 * Handlers with a higher priority run first.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
	ThreadMode threadMode() default ThreadMode.POSTING;

	int priority() default 0;
}

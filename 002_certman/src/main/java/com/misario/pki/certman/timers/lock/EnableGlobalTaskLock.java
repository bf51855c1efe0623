package com.misario.pki.certman.timers.lock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Add this annotation to a class to enable GlobalTaskLocking for all methods containing an @scheduled annotation in the class.
// Methods may additionally carry the GlobalTaskLock annotation to override the key and lock time

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableGlobalTaskLock {
    // partition will be applied to any task run within the service
    String key() default "";

    // How long to lock the timed task execution for.
    // This is a default and can be overriden by the GlobalTaskLock annotation
    long lockTime();
}

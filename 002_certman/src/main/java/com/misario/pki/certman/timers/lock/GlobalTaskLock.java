package com.misario.pki.certman.timers.lock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Add this annotation to a function to enable GlobalTaskLocking when the method is run.
// A top level annotation EnableGlobalTaskLock must be applied to the enclosing class



@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface GlobalTaskLock {
    // partition will be applied to any task run within the service
    String key() default "";

    // How long to lock the timed task execution for.
    // This will override the class level setting.
    long lockTimeMillis();
}

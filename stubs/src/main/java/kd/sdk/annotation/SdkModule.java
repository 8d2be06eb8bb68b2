// Stand-in for the host platform: SDK module annotation.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkModule {
    String name();

    String desc() default "";

    String[] includePackages() default {};
}

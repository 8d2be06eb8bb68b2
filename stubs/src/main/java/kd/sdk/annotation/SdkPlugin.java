// Stand-in for the host platform: SDK marker annotation of a plug-in type.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPlugin {
    String name() default "";
}

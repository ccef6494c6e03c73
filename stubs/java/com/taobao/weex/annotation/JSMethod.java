// Stand-in for the Weex runtime (uni-app's host engine, served by no registry here): marks a
// module method that the JS side may call by name; uiThread says whether it runs on the main
// looper (true) or on the calling JS thread with its value returned (false).
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    boolean uiThread() default true;
}

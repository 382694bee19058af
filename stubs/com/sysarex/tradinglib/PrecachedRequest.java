// Stand-in for the web host's com.sysarex.tradinglib.PrecachedRequest: marks a servlet command whose answer
// the host may fetch ahead, under its relative URL.
package com.sysarex.tradinglib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PrecachedRequest {
	String relativeURL();
}

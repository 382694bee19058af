// Stand-in for the web host's com.sysarex.pluginlib.annotations.HideDatabankChoice: marks a fitness method
// whose settings show no databank choice.
package com.sysarex.pluginlib.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HideDatabankChoice {
}

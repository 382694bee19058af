// Stand-in for JSPF (Java Simple Plugin Framework) net.xeoh.plugins.base.annotations.PluginImplementation,
// kept at run time so that SQPluginManager finds the plugin classes.
package net.xeoh.plugins.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginImplementation {
}

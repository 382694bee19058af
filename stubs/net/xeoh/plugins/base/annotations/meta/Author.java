// Stand-in for JSPF (Java Simple Plugin Framework) net.xeoh.plugins.base.annotations.meta.Author.
package net.xeoh.plugins.base.annotations.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Author {
	String name();
}

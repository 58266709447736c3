/*
 * Annotation carrying the browsers, versions and video flag that tests read when expanded into
 * per-browser runs.
 */
package net.zalnolia.testng;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets getAnnotation find it by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.TYPE })
public @interface WebTest {
	Browsers browsers() default Browsers.Chrome;
	String[] versions() default { "" };
	boolean video() default false;
}

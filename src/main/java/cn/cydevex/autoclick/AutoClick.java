package cn.cydevex.autoclick;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a click callback whose clicks are reported for statistics. The report itself is made by
 * the callback through ClickTracker, with the names AutoClickHelper reads from the view.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD})
public @interface AutoClick {
}

package com.belvadex.library.inject.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an <code>Activity</code> class with the layout resource that {@link com.belvadex.library.inject.Injector} sets as its content view.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InjectLayout {

    /**
     * @return the layout resource id.
     */
    int value();
}

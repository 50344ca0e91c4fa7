// Stand-in for ObjectBox's io.objectbox.annotation.apihint.Internal (objectbox-java): marks generated internals.
package io.objectbox.annotation.apihint;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Internal {
}

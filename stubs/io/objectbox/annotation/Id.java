// Stand-in for ObjectBox's io.objectbox.annotation.Id (objectbox-java): marks the long id field of an entity.
package io.objectbox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface Id {
}

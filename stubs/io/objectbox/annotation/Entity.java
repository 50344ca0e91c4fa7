// Stand-in for ObjectBox's io.objectbox.annotation.Entity (objectbox-java): marks a class stored in the in-memory store.
package io.objectbox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Entity {
}

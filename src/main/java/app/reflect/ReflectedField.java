/*
 * Wraps a reflection Field, rejecting null when the wrapper is constructed.
 */
package app.reflect;

import com.google.gson.internal.$Gson$Preconditions;

import java.lang.reflect.Field;

public final class ReflectedField {
    public ReflectedField(Field f) {
        $Gson$Preconditions.checkNotNull(f);
    }
}

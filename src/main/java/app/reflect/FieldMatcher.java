/*
 * Pairs a test on a reflected field with a test on a class.
 */
package app.reflect;

public interface FieldMatcher {
    public boolean matchesField(ReflectedField field);
    public boolean matchesType(Class<?> type);
}

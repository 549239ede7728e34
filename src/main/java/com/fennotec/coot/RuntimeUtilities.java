package com.fennotec.coot;

import java.lang.reflect.Method;
import java.util.stream.Stream;

public class RuntimeUtilities {
  public static String8 getFileName() {
    return String8.cs8(getLastNonMacroStackTraceElement().getFileName());
  }
  
  public static int getLineNumber() {
    return getLastNonMacroStackTraceElement().getLineNumber();
  }
  
  public static String8 getMethodName() {
    return String8.cs8(getLastNonMacroStackTraceElement().getMethodName());
  }
  
  /**
   * Walks the call stack to find the first frame that is not a method annotated with
   * TranslatedMacro, so that file, line and method point at the place where a macro was used.
   * Frames are matched to methods by name alone.
   */
  private static StackTraceElement getLastNonMacroStackTraceElement() {
    final StackTraceElement[] elements = new Exception().getStackTrace();
    try {
      // Start at 2 because frame 0 is this method and frame 1 is the public getter, so frame 2 is
      // the getter's caller.
      for (int i = 2; i < elements.length; i++) {
        final String className = elements[i].getClassName();
        final String methodName = elements[i].getMethodName();
        final Method[] methods = Stream.of(Class.forName(className).getDeclaredMethods())
                .filter(m -> m.getName().equals(methodName))
                .toArray(Method[]::new);
        switch (methods.length) {
          case 0:
            // Constructors and static initializers are not declared methods, and are no macros.
            if (methodName.equals("<init>") || methodName.equals("<clinit>")) {
              break;
            }
            throw new AssertionError("Method not found: " + className + "." + methodName);
          case 1:
            if (methods[0].getDeclaredAnnotation(TranslatedMacro.class) != null) {
              continue;
            }
            break;
          default:
            // An overloaded name is skipped when every overload is a macro, and returned when none
            // is. A mix of macro and non-macro overloads cannot be told apart, so it is treated as
            // an error.
            if (Stream.of(methods)
                    .allMatch(m -> m.getDeclaredAnnotation(TranslatedMacro.class) != null)) {
              continue;
            }
            if (Stream.of(methods)
                    .noneMatch(m -> m.getDeclaredAnnotation(TranslatedMacro.class) != null)) {
              break;
            }
            throw new AssertionError("Multiple methods found: " + className + "." + methodName);
        }
        return elements[i];
      }
      throw new AssertionError("No non-macro stack trace element found.");
    } catch (final Throwable t) {
      System.err.println("[" + RuntimeUtilities.class.getSimpleName() + "] " + t.getMessage());
      return elements[2];
    }
  }
}

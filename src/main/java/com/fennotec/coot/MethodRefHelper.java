package com.fennotec.coot;

import java.io.ObjectStreamClass;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Method lookup for C function pointer types based on method reference mapping.
 */
class MethodRefHelper {
    // The map which maps method references to their corresponding method info.
    private static Map<MethodRef, MethodInfo> methodRefMap;

    // The map which maps java methods to their corresponding method info.
    private static Map<Method, MethodInfo> javaMethodMap;

    // This method is used to retrieve the system information about method
    // references.
    private static Method invokeWriteReplaceMethod;
    static {
        try {
            invokeWriteReplaceMethod = ObjectStreamClass.class.getDeclaredMethod("invokeWriteReplace", Object.class);
            invokeWriteReplaceMethod.setAccessible(true);
        } catch(NoSuchMethodException nsme) {
            // If this exception occurs, something heavy changed in the Java SDK!!
            throw new RuntimeException("ObjectStreamClass.invokeWriteReplace doesn't exist?!");
        }

        methodRefMap = new LinkedHashMap<MethodRef, MethodInfo>();
        javaMethodMap = new LinkedHashMap<Method, MethodInfo>();
    }

    /**
     * Returns the method info for the given method reference.
     * @param methodRef The method reference
     * @return The method info
     */
    static synchronized MethodInfo getMethodInfo(MethodRef methodRef) {
        // Two caches are kept so that distinct method reference objects naming the same Java
        // method share one MethodInfo instance. Each cache entry is created once and never
        // removed. The method is synchronized because the caches are shared by all threads.
        MethodInfo methodInfo = methodRefMap.get(methodRef);
        if(methodInfo == null) {
            Method m = findMethod(methodRef);
            methodInfo = javaMethodMap.get(m);
            if(methodInfo == null) {
                methodInfo = new MethodInfo(m.getGenericReturnType(), m.getGenericParameterTypes());
                javaMethodMap.put(m, methodInfo);
            }

            methodRefMap.put(methodRef, methodInfo);
        }

        return methodInfo;
    }

    private static Method findMethod(MethodRef methodRef) {
        try {
            // Look up the `SerializedLambda` instance, which is available only
            // for serializable lambdas.
            // Use reflection on ObjectStreamClass to access this instance.
            SerializedLambda lambda = (SerializedLambda) invokeWriteReplaceMethod
                .invoke(ObjectStreamClass.lookupAny(methodRef.getClass()), methodRef);
            // Resolve the implementation class of the lambda, so the actual
            // method can be found.
            String className = lambda.getImplClass().replace('/', '.');
            String methodName = lambda.getImplMethodName();

            // Matching is by name only, so the referenced method must not be overloaded in its
            // implementation class. Otherwise the length check below fails.
            Method[] methods = Stream.of(Class.forName(className).getDeclaredMethods()).filter(m -> m.getName()
                .equals(methodName)).toArray(i -> new Method[i]);

            if(methods.length != 1) {
                throw new AssertionError("method reference lookup: " + methods.length + " methods found for "
                    + className + "." + methodName + ", expected 1");
            }

            // A lambda expression compiles to a synthetic implementation method, so this rejects
            // lambdas and accepts only real method references.
            if(methods[0].isSynthetic()) {
                throw new AssertionError("method reference lookup: synthetic method found for " + className
                    + "." + methodName + ", expected real method");
            }

            return methods[0];
        } catch(Exception ex) {
            // AssertionError is an Error, not an Exception, so the two assertion errors above pass
            // through unwrapped. A lambda that is not serializable makes the cast fail, and that
            // failure is wrapped here.
            throw new RuntimeException(ex);
        }
    }
}

/*
 * Looks up a method by reflection on a class held by a ClassHolder, and calls it. findMethod
 * throws NoSuchMethodException when the holder or class is missing or no method fits.
 * findMethodOrNull and findMethodByName turn every failure into null. invoke opens a non-public
 * method for the length of one call, restores its earlier accessibility, and returns null when the
 * call throws.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.lang.reflect.Method;

public class MethodInvoker {

    private final Method method;

    private static final String TAG = MethodInvoker.class.getSimpleName();

    MethodInvoker(Method method) {
        this.method = method;
    }

    /**
     * 创建方法实例
     */
    public static MethodInvoker findMethod(String methodName, ClassHolder classHolder,
                                           boolean isDeclared, Class<?>... classes) throws SecurityException, NoSuchMethodException {
        if (classHolder == null) {
            //当前实例不能为空，否则抛出异常
            throw new NoSuchMethodException();
        }
        Class<?> clazz = classHolder.getClazz();
        if (clazz == null) {
            throw new NoSuchMethodException();
        }
        Method internalMethod = null;
        // Only methods declared on the class itself are searched, never inherited ones. With
        // isDeclared, the parameter types must match exactly and getDeclaredMethod's exception
        // propagates. Otherwise an exact match is tried first, then the first declared method with
        // that name whatever its parameters, in getDeclaredMethods order, which Java leaves
        // unspecified.
        if (isDeclared) {
            internalMethod = clazz.getDeclaredMethod(methodName, classes);
        } else {
            try {
                internalMethod = clazz.getDeclaredMethod(methodName, classes);
            } catch (Exception e) {
            }
            if (internalMethod == null) {
                for (Method method1 : clazz.getDeclaredMethods()) {
                    if (method1.getName().equals(methodName)) {
                        internalMethod = method1;
                        break;
                    }
                }
            }
            if (internalMethod == null) {
                throw new NoSuchMethodException("no " + methodName + " ?");
            }
        }
        return new MethodInvoker(internalMethod);
    }

    /**
     * 创建方法实例，失败时返回 null
     */
    public static MethodInvoker findMethodOrNull(String methodName, ClassHolder classHolder,
                                                 boolean isDeclared, Class<?>... classes) {
        MethodInvoker method = null;
        try {
            method = findMethod(methodName, classHolder, isDeclared, classes);
        } catch (Exception e) {

        }
        return method;
    }

    /**
     * 按名称创建方法实例，失败时返回 null
     */
    public static MethodInvoker findMethodByName(String methodName, ClassHolder classHolder) {
        // Passes no parameter types, so the exact lookup only finds a no-argument method; any
        // other overload comes from the name-only fallback.
        return findMethodOrNull(methodName, classHolder, false);
    }

    /**
     * 反射调用方法
     */
    public Object invoke(Object instance, Object... parms) {
        // The previous accessibility is remembered and restored in finally, so a private method is
        // only opened during this call.
        boolean accessible = this.method.isAccessible();
        Object result = null;
        if (!accessible) {
            this.method.setAccessible(true);
        }
        try {
            // Any exception, including one thrown by the target, is swallowed, so a failed call
            // looks the same as a method that returns null or void.
            result = this.method.invoke(instance, parms);

        } catch (Exception e) {

        } finally {
            this.method.setAccessible(accessible);
        }
        return result;
    }


}

/*
 * Wraps a class looked up with Class.forName. Any lookup failure leaves the held class null
 * instead of throwing, so callers such as MethodInvoker.findMethod must check getClazz for null.
 */
package com.qihoo360.mobilesafe.opti.dex;

public class ClassHolder {

    private Class<?> clazz;

    public ClassHolder(String className) {
        try {
            clazz = Class.forName(className);
        } catch (Exception e) {
            clazz = null;
        }
    }

    public static ClassHolder forName(String className) {
        return new ClassHolder(className);
    }

    public Class<?> getClazz() {
        return clazz;
    }

}

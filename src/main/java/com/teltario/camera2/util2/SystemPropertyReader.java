/*
 * Reads Android system properties through reflection on android.os.SystemProperties. The class and
 * each needed Method are looked up once and cached in static fields, using double-checked locking
 * on a single lock object. The public getters fall back to a default when the class or method
 * cannot be found or the call fails, but rethrow IllegalArgumentException from the reflective
 * invoke. A failed lookup leaves its cache null, so it is retried on the next call.
 */
package com.teltario.camera2.util2;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class SystemPropertyReader {

    private static Object lock = new Object();
    private static Class<?> systemPropertiesClass = null;
    private static Method getMethod = null;
    private static Method getWithDefaultMethod = null;
    private static Method getIntMethod = null;
    private static Method getBooleanMethod = null;
    private static Method getLongMethod = null;
    private static Method setMethod = null;

    /**
     * The cache is checked both before and after taking the lock, so only one thread performs the
     * Class.forName lookup.
     */
    private static Class<?> getSystemPropertiesClass() {
        if (systemPropertiesClass == null) {
            synchronized (lock) {
                if (systemPropertiesClass == null) {
                    try {
                        systemPropertiesClass = Class.forName("android.os.SystemProperties");
                    } catch (ClassNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return systemPropertiesClass;
    }

    /**
     * def is boxed as the initial result and also passed to getInt as the property default; invoke
     * ignores its receiver here because the target method is static.
     */
    public static Integer getInt(String key, int def) {
        Integer result = def;
        try {
            Class<?> clazz = getSystemPropertiesClass();
            Method method = getIntMethod(clazz);
            if (clazz != null && method != null) {
                result = (Integer) method.invoke(clazz, key, def);
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (Exception ex) {
            result = def;
        }

        return result;
    }

    /**
     * Returns an empty string, not null, when the reflective call cannot be made or fails.
     */
    public static String getString(String key) {
        String result = "";
        try {
            Class<?> clazz = getSystemPropertiesClass();
            Method method = getGetMethod(clazz);
            if (clazz != null && method != null) {
                result = (String) method.invoke(clazz, key);
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (Exception ex) {
            // default result is ""
        }

        return result;
    }

    /**
     * defaultValue serves both as the local fallback and as the second argument to the
     * two-argument get.
     */
    public static String getStringWithDefault(String key, String defaultValue) {
        String result = defaultValue;
        try {
            Class<?> clazz = getSystemPropertiesClass();
            Method method = getGetWithDefaultMethod(clazz);
            if (clazz != null && method != null) {
                String str = (String) method.invoke(clazz, key, defaultValue);
                result = str;
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (Exception ex) {
            // default result is defaultValue
        }

        return result;
    }

    /**
     * Targets the one-argument get(String) overload; the two-argument overload is cached
     * separately in getWithDefaultMethod.
     */
    private static Method getGetMethod(Class<?> clazz) {
        if (getMethod == null && clazz != null) {
            synchronized (lock) {
                if (getMethod == null) {
                    getMethod = findMethod(clazz, "get", new Class[]{String.class});
                }
            }
        }

        return getMethod;
    }

    private static Method getGetWithDefaultMethod(Class<?> clazz) {
        if (getWithDefaultMethod == null && clazz != null) {
            synchronized (lock) {
                if (getWithDefaultMethod == null) {
                    getWithDefaultMethod = findMethod(clazz, "get", new Class[]{String.class, String.class});
                }
            }
        }

        return getWithDefaultMethod;
    }

    private static Method getIntMethod(Class<?> clazz) {
        if (getIntMethod == null && clazz != null) {
            synchronized (lock) {
                if (getIntMethod == null) {
                    getIntMethod = findMethod(clazz, "getInt", new Class[]{String.class, int.class});
                }
            }
        }

        return getIntMethod;
    }

    /**
     * Class.getMethod finds only public methods, inherited ones included; a missing method prints
     * its stack trace and yields null.
     */
    private static Method findMethod(Class<?> clazz, String methodName, Class[] argumentType) {
        Method method = null;
        if (clazz != null && !TextUtils.isEmpty(methodName)) {
            try {
                method = clazz.getMethod(methodName, argumentType);
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            }
        }

        return method;
    }
}

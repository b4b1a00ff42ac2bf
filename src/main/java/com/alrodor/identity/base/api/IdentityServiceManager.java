package com.alrodor.identity.base.api;

/**
 * Creates the optional services that are looked up by class name.
 */
public class IdentityServiceManager {

    /**
     * @return a new instance of the named class, or null when it is absent or not of the given type
     */
    public static <T> T getIdentityService(String className, Class<T> type) {
        try {
            Class<?> clazz = Class.forName(className);
            if (!type.isAssignableFrom(clazz)) {
                return null;
            }
            return type.cast(clazz.getDeclaredConstructor().newInstance());
        } catch (Throwable e) {
            return null;
        }
    }
}

package com.drarenor.app.module;

/**
 * Keeps the class loader that modules are to be loaded through.
 */
public class DWModuleClassLoader {
    /**
     * 自定义类加载器
     */
    private static volatile ClassLoader userDefinedClassLoader;

    /**
     * 设置自定义类加载器
     */
    public static void setUserDefinedClassLoader(ClassLoader classLoader) {
        // The field is volatile, so other threads see the loader set here.
        userDefinedClassLoader = classLoader;
    }
}

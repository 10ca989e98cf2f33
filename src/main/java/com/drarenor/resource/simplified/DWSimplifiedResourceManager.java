package com.drarenor.resource.simplified;

/**
 * Receives the groups found by a scan and completes once all of them are registered.
 */
public abstract class DWSimplifiedResourceManager {
    /**
     * The loader through whose class path the groups' resources are found; null for the current
     * thread's context class loader.
     */
    private final ClassLoader classLoader;

    /**
     * 构造器
     */
    public DWSimplifiedResourceManager(ClassLoader classLoader) {
        // Null is allowed and means the context class loader of the calling thread.
        this.classLoader = classLoader;
    }

    /**
     * 获取类加载器
     */
    public ClassLoader getClassLoader() {
        // The fallback is read on each call, so a context loader set after construction is used.
        return this.classLoader != null ? this.classLoader : Thread.currentThread().getContextClassLoader();
    }

    /**
     * 注册分组
     */
    public abstract void registerGroup(DWSimplifiedGroupLocationInfo groupInfo);

    /**
     * 完成初始化
     */
    public abstract void completeInitialization();
}

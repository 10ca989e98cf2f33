/*
 * A URLClassLoader that turns round the usual parent-first delegation. Classes, single resources
 * and resource lists are looked up in its own URLs before the parent's. The static block registers
 * it as parallel capable, so class loading locks are held per class name rather than on the whole
 * loader.
 */
package com.drarenor.app.service.simplified;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Class loader that looks in its own URLs first, in their order, and only then asks the parent.
 */
public class DWLocalFirstClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    /**
     * 构造器
     */
    public DWLocalFirstClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /**
     * 本地优先加载类
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The per-name lock stops two threads from defining the same class twice, which would
        // throw a LinkageError, while still letting different names load at the same time.
        synchronized(this.getClassLoadingLock(name)) {
            Class<?> clazz = this.findLoadedClass(name);

            if(clazz == null) {
                try {
                    // A class that is present locally is defined by this loader even when the
                    // parent could also supply it.
                    clazz = this.findClass(name);
                } catch(ClassNotFoundException e) {
                    // This runs only on a local miss. It falls back to the standard delegation, so
                    // classes the URLs lack, such as java.lang.String, come from the parent chain.
                    clazz = super.loadClass(name, false);
                }
            }

            if(resolve) {
                this.resolveClass(clazz);
            }

            return clazz;
        }
    }

    /**
     * 本地优先获取资源
     */
    @Override
    public URL getResource(String name) {
        URL url = this.findResource(name);

        return url != null ? url : super.getResource(name);
    }

    /**
     * 本地优先获取资源列表，然后是父加载器的，不重复
     */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        // The LinkedHashSet keeps the local URLs first, in URL order, and drops any parent URL
        // equal to one already listed.
        Set<URL> urls = new LinkedHashSet<>(Collections.list(this.findResources(name)));

        urls.addAll(Collections.list(super.getResources(name)));

        return Collections.enumeration(urls);
    }
}

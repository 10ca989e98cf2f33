/*
 * scan() asks the resource manager's class loader for every META-INF/dap.info and reads the group
 * and layer from each. It registers a DWSimplifiedGroupLocationInfo for each, then hands the
 * subclass the jar or folder and each class under scanPackage. All callbacks add to one scan
 * context of type T that the subclass creates. completeInitialization runs only after every file
 * is handled, so all registrations come before it. Layer numbers come from
 * DWSimplifiedResourceUtils, so its layers must be initialised before scan runs.
 */
package com.drarenor.app.service.simplified.utils;

import com.drarenor.resource.simplified.DWSimplifiedGroupLocationInfo;
import com.drarenor.resource.simplified.DWSimplifiedResourceManager;
import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;

/**
 * Finds the groups declared by META-INF/dap.info files, registers each with the resource manager
 * and hands each group's jar or class path folder, and the classes of the scan package in it, to
 * the subclass.
 */
public abstract class DWGroupScanHelper<T> {
    public final static String DAP_INFO_PATH = "META-INF/dap.info";

    /**
     * 自定义类加载器，用于加载扫描到的类
     */
    private static volatile ClassLoader userDefinedClassLoader;

    /**
     * 资源管理器
     */
    private final DWSimplifiedResourceManager resourceManager;

    /**
     * 扫描的包名，null 表示不加载类
     */
    private final String scanPackage;

    /**
     * 构造器
     */
    public DWGroupScanHelper(DWSimplifiedResourceManager resourceManager, String scanPackage) {
        this.resourceManager = resourceManager;
        this.scanPackage = scanPackage;
    }

    /**
     * 设置自定义类加载器
     */
    public static void setUserDefinedClassLoader(ClassLoader classLoader) {
        userDefinedClassLoader = classLoader;
    }

    /**
     * 扫描所有分组，返回扫描上下文
     */
    public T scan() throws Exception {
        T scanContext = this.createScanContext();

        // The resource order of this loader decides the order of registration and callbacks.
        Enumeration<URL> dapInfoUrls = this.resourceManager.getClassLoader().getResources(DAP_INFO_PATH);

        while(dapInfoUrls.hasMoreElements()) {
            URL dapInfoUrl = dapInfoUrls.nextElement();

            Properties dapInfo = new Properties();
            try(InputStream in = dapInfoUrl.openStream()) {
                dapInfo.load(in);
            }

            boolean inJar = "jar".equals(dapInfoUrl.getProtocol());
            // A jar URL such as jar:file:/app/lib/g.jar!/META-INF/dap.info gives
            // file:/app/lib/g.jar. A folder URL such as file:/app/classes/META-INF/dap.info, with
            // "../" resolved against it, gives file:/app/classes/, which is the class path root.
            URL location = inJar ? ((JarURLConnection) dapInfoUrl.openConnection()).getJarFileURL() : new URL(dapInfoUrl, "../");
            // File(URI) accepts only file: URIs, so a location on any other protocol throws
            // IllegalArgumentException here.
            File file = new File(location.toURI());

            // A dap.info without a layer property gives a null name and so layer 0, the base
            // layer. A missing group gives a null name.
            DWSimplifiedGroupLocationInfo groupInfo = new DWSimplifiedGroupLocationInfo(dapInfo.getProperty("group"),
                    DWSimplifiedResourceUtils.getBusinessLayer(dapInfo.getProperty("layer")), location);

            this.resourceManager.registerGroup(groupInfo);

            if(inJar) {
                // The jar stays open for both onJarScan and the class pass and is closed after
                // them, including when either throws.
                try(JarFile jarFile = new JarFile(file)) {
                    this.onJarScan(groupInfo, jarFile, scanContext);

                    this.scanClasses(groupInfo, file.getName(), jarFile.stream().map(ZipEntry::getName), scanContext);
                }
            } else {
                this.onClassPathScan(groupInfo, file, scanContext);

                Path root = file.toPath();
                try(Stream<Path> paths = Files.walk(root)) {
                    // Files.walk includes the root, which becomes an empty name that the prefix
                    // test rejects. Separators are turned into '/' so that Windows paths match the
                    // package prefix. For folders the full path is passed where the jar name would
                    // go.
                    this.scanClasses(groupInfo, file.getPath(), paths.map(path -> root.relativize(path).toString().replace(File.separatorChar, '/')), scanContext);
                }
            }
        }

        // This is called even when no dap.info was found.
        this.resourceManager.completeInitialization();

        return scanContext;
    }

    /**
     * 加载扫描包及其子包中的类并交给 onClassScan
     */
    private void scanClasses(DWSimplifiedGroupLocationInfo groupInfo, String jarName, Stream<String> entryNames, T scanContext) throws Exception {
        // With no scan package, classes are skipped but the jar and class path callbacks have
        // already run.
        if(this.scanPackage == null) {
            return;
        }

        // For example, "com.example" gives "com/example/". Subpackages match, but
        // "com/exampleX/A.class" does not.
        String prefix = this.scanPackage.replace('.', '/') + "/";
        // The static loader is read on each call, so one set after construction is still used.
        ClassLoader classLoader = userDefinedClassLoader != null ? userDefinedClassLoader : this.resourceManager.getClassLoader();

        for(String name: (Iterable<String>) entryNames::iterator) {
            if(name.startsWith(prefix) && name.endsWith(".class")) {
                // For example, "com/example/a/B.class" becomes "com.example.a.B". Nested classes
                // such as B$C.class are loaded too.
                String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');

                // A class that fails to load ends the whole scan with that exception, and
                // completeInitialization is then never called.
                this.onClassScan(groupInfo.getName(), jarName, classLoader.loadClass(className), scanContext);
            }
        }
    }

    /**
     * 创建扫描上下文
     */
    protected abstract T createScanContext();

    /**
     * 当Jar扫描
     */
    protected abstract void onJarScan(DWSimplifiedGroupLocationInfo groupInfo, JarFile jarFile, T scanContext);

    /**
     * 当ClassPath扫描
     */
    protected abstract void onClassPathScan(DWSimplifiedGroupLocationInfo groupInfo, File classPath, T scanContext);

    /**
     * 当Class扫描
     */
    protected abstract void onClassScan(String groupName, String jarName, Class<?> clazz, T scanContext);
}

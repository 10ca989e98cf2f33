/*
 * Starts Spring only after building a class loader over extension-layer locations. These locations
 * are collected per group and ordered within each group from the highest business layer down. That
 * loader is installed for the group scan helper, the module class loader and the current thread's
 * context. The run also sets the system property that enables the MyBatis customizer. Both steps
 * happen before super.run, so the Spring context is created with the new loader and property
 * already in place.
 */
package com.drarenor.app.service.simplified.spring;

import com.drarenor.app.com.drarenor.app.extension.mybatisplus.DWSqlSessionFactoryBeanConfigurationCustomizer;
import com.drarenor.app.event.simplified.DWSimplifiedApolloApplicationListener;
import com.drarenor.app.module.DWModuleClassLoader;
import com.drarenor.app.service.simplified.DWLocalFirstClassLoader;
import com.drarenor.app.service.simplified.utils.DWGroupScanHelper;
import com.drarenor.resource.simplified.DWSimplifiedGroupLocationInfo;
import com.drarenor.resource.simplified.DWSimplifiedResourceManager;
import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ResourceLoader;

/**
 * 按顺序的扩展层源码加载SpringApplication
 */
public class DWOrderedExtLayerSourceSpringApplication extends SpringApplication {

    public DWOrderedExtLayerSourceSpringApplication(Class<?> ...primarySources) {
        super(primarySources);
    }

    public DWOrderedExtLayerSourceSpringApplication(ResourceLoader resourceLoader, Class<?>... primarySources) {
        super(resourceLoader, primarySources);
    }

    /**
     * 运行Spring Application
     */
    @Override
    public ConfigurableApplicationContext run(String... args) {
        //加载执行环境
        buildOrderlyExtensionLayerSourceLoadingEnvironment();

        // Set before super.run, so the auto-configuration's condition finds "true" when Spring
        // evaluates it.
        System.setProperty(DWSqlSessionFactoryBeanConfigurationCustomizer.PROPERTY_KEY_ALLOW_ADD_RESULT_MAP_DUPLICATE_ID, "true");

        return super.run(args);
    }

    /**
     * 构成有序的扩展层源码加载环境
     */
    private void buildOrderlyExtensionLayerSourceLoadingEnvironment() {
        // Any failure is rethrown unchecked, which aborts run before Spring starts.
        try {
            System.out.println("building orderly extension layer source loading environment...");

            //创建customization的类加载器
            ClassLoader customizationClassLoader = this.createOrderlyExtensionLayerSourceClassLoader();

            //设置ScanHelper的自定义类加载器
            DWGroupScanHelper.setUserDefinedClassLoader(customizationClassLoader);

            DWModuleClassLoader.setUserDefinedClassLoader(customizationClassLoader);

            System.out.println("set current context class loader to: "+customizationClassLoader);

            //设置当前Thread的上下文类加载器
            Thread.currentThread().setContextClassLoader(customizationClassLoader);

            System.out.println("Orderly extension layer source loading environment prepared!");
        } catch(Exception e) {
            throw new RuntimeException("Create orderly extension layer source loading environment failed!", e);
        }
    }

    /**
     * 初始化创建扩展层源码类加载器
     */
    private ClassLoader createOrderlyExtensionLayerSourceClassLoader() throws Exception {
        //打印定义信息的位置
        this.printDapInfoLocations();

        //初始化业务扩展层
        this.initBusinessExtensionLayers();

        DWGroupExtensionLayerSourceScanHelper groupScanHelper = new DWGroupExtensionLayerSourceScanHelper();

        // The helper's createScanContext hands out the resource manager's own list, so these are
        // the URLs in the order completeInitialization built.
        List<URL> urlList = groupScanHelper.scan();

        // The new loader's parent is not simply the system class loader, but the loader chosen by
        // the walk below.
        ClassLoader parent = this.getSystemOrLauncherClassLoader();

        //创建本地优先的类加载器
        return new DWLocalFirstClassLoader(urlList.toArray(new URL[0]), parent);
    }

    /**
     * 获取系统或者Launcher类加载器
     */
    private ClassLoader getSystemOrLauncherClassLoader() {
        // Walks up from the system loader and returns the loader one step below the topmost loader
        // that has a parent of null. With the chain system → platform → bootstrap (null), the loop
        // stops when it reaches platform and returns the system loader.
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();

        ClassLoader prevClassLoader;
        do {
            prevClassLoader = classLoader;

            classLoader = classLoader.getParent();
        } while(classLoader.getParent() != null);

        return prevClassLoader;
    }

    /**
     * 初始化业务扩展层
     */
    private void initBusinessExtensionLayers() {
        // Business layers are set up from the listener's string before the scan runs, ahead of
        // building the scan helper.
        String extensionLayersString = DWSimplifiedApolloApplicationListener.getExtensionLayersString();

        DWSimplifiedResourceUtils.initBusinessExtensionLayers(extensionLayersString);
    }

    /**
     * 打印Dap信息的位置
     */
    private void printDapInfoLocations() throws IOException {
        int seq = 0;

        // Purely diagnostic: each META-INF/dap.info visible to this class's loader is printed with
        // a counter starting at 0.
        Enumeration<URL> urls = this.getClass().getClassLoader().getResources("META-INF/dap.info");

        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();

            System.out.println(seq++ + "." +  url);
        }
    }

    /**
     * 创建的有序扩展层源码加载ScanHelper
     */
    private static class DWGroupExtensionLayerSourceScanHelper extends DWGroupScanHelper<List<URL>> {
        /**
         * Static, so every helper instance shares one manager and one location map.
         */
        private static DWCollectExtensionLayerResourceManager resourceManager = new DWCollectExtensionLayerResourceManager();

        /**
         * 构造器
         */
        public DWGroupExtensionLayerSourceScanHelper() {
            // The second constructor argument is passed as null.
            super(resourceManager, null);
        }

        /**
         * 创建扫描上下文
         */
        @Override
        protected List<URL> createScanContext() {
            // Returns the manager's list itself, not a copy, so the scan context is the list
            // completeInitialization fills.
            return resourceManager.orderlyExtensionLayerSourceList;
        }

        /**
         * 当Jar扫描
         */
        @Override
        protected void onJarScan(DWSimplifiedGroupLocationInfo groupInfo, JarFile jarFile, List<URL> scanContext) {

        }

        /**
         * 当ClassPath扫描
         */
        @Override
        protected void onClassPathScan(DWSimplifiedGroupLocationInfo groupInfo, File classPath, List<URL> scanContext) {

        }

        /**
         * 当Class扫描
         */
        @Override
        protected void onClassScan(String groupName, String jarName, Class<?> clazz, List<URL> scanContext) {

        }
    }

    /**
     * 收集扩展层资源的资源管理器
     */
    private static class DWCollectExtensionLayerResourceManager extends DWSimplifiedResourceManager {
        /**
         * 定位信息Map<br/>
         *     分组名称 -> 业务层 -> 分组定位信息列表
         *     用于按业务层对相同分组的扩展进行排序
         */
        private Map<String, Map<Integer, List<DWSimplifiedGroupLocationInfo>>> locationInfoMap = new HashMap<>();

        /**
         * 有序扩展层源码列表，主要用于设置类扩展的优先级
         */
        private List<URL> orderlyExtensionLayerSourceList = new ArrayList<>();

        /**
         * 构造器
         */
        public DWCollectExtensionLayerResourceManager() {
            // The manager is built with null for its single constructor argument.
            super(null);
        }

        /**
         * 注册分组
         */
        @Override
        public void registerGroup(DWSimplifiedGroupLocationInfo groupInfo) {
            //获取分组定位信息的Map
            Map<Integer, List<DWSimplifiedGroupLocationInfo>> groupLocationInfoMap = this.locationInfoMap.computeIfAbsent(groupInfo.getName(), key -> new HashMap<>());

            // 获取当前业务层的列表
            List<DWSimplifiedGroupLocationInfo> list = groupLocationInfoMap.computeIfAbsent(groupInfo.getBusinessLayer(), key -> new ArrayList<>());

            // Nothing is de-duplicated; the same location registered twice is listed twice.
            list.add(groupInfo);
        }

        /**
         * 完成初始化
         */
        @Override
        public synchronized void completeInitialization() {
            // Cleared first, so repeated calls rebuild the list instead of appending to it.
            this.orderlyExtensionLayerSourceList.clear();

            // Groups are visited in HashMap order, so the order between groups is unspecified.
            // Within a group, layers run from highest to lowest: layers 1:[a] and 3:[b, c] give b,
            // c, a. Each location's data must be a URL, or the cast fails.
            for(Map<Integer, List<DWSimplifiedGroupLocationInfo>> layerMap: this.locationInfoMap.values()) {
                // 计算当前组的子地址列表，利用layer顺序
                List<URL> subUrlList = layerMap.entrySet().stream()
                                                          .sorted(Map.Entry.comparingByKey(Comparator.reverseOrder()))
                                                          .flatMap(entry -> entry.getValue().stream())
                                                          .map(locationInfo-> (URL)locationInfo.getData())
                                                          .collect(Collectors.toList());

                this.orderlyExtensionLayerSourceList.addAll(subUrlList);
            }
        }
    }
}

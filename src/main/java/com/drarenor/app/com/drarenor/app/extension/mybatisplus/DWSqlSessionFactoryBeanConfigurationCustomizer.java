/*
 * Swaps the MyBatis-Plus configuration held by the session factory bean for a CGLIB subclass proxy
 * whose interceptor changes three calls and passes every other call to the real
 * MybatisConfiguration code. A result map whose id is already registered is dropped, so the first
 * registration under an id stays. When duplicate XML file names are not allowed, each loaded
 * resource's bare XML file name is recorded. Any later resource with a recorded name is then
 * reported as already loaded, even if it comes from another directory or jar. One interceptor,
 * with its name map, is shared by every call made on the proxy.
 */
package com.drarenor.app.com.drarenor.app.extension.mybatisplus;

import com.baomidou.mybatisplus.autoconfigure.SqlSessionFactoryBeanCustomizer;
import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.session.Configuration;
import org.springframework.beans.BeanUtils;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.util.ReflectionUtils;

public class DWSqlSessionFactoryBeanConfigurationCustomizer implements SqlSessionFactoryBeanCustomizer {
    /**
     * Key read by the auto-configuration's condition; the Spring application launcher sets it to
     * "true" as a system property before startup.
     */
    public final static String PROPERTY_KEY_ALLOW_ADD_RESULT_MAP_DUPLICATE_ID = "dap.mybatis.configuration.result-map.allow-add-duplicate-id";

    private static Log log = LogFactory.getLog(DWSqlSessionFactoryBeanConfigurationCustomizer.class);

    /**
     * 设置是否允许加载相同的xml文件名称
     */
    private boolean allowProcessDuplicateXMLFileName = false;

    /**
     * 设置是否允许加载相同的xml文件名称
     */
    public boolean isAllowProcessDuplicateXMLFileName() {
        return allowProcessDuplicateXMLFileName;
    }

    /**
     * 设置是否允许加载相同的xml文件名称
     */
    public void setAllowProcessDuplicateXMLFileName(boolean allowProcessDuplicateXMLFileName) {
        this.allowProcessDuplicateXMLFileName = allowProcessDuplicateXMLFileName;
    }

    /**
     * A single interceptor per customizer, so the loaded-name map covers every resource that
     * passes through this customizer's proxy.
     */
    private MybatisConfigurationInterceptor configurationInterceptor = new MybatisConfigurationInterceptor();

    @Override
    public void customize(MybatisSqlSessionFactoryBean factoryBean) {
        log.info("drarenor extension-mybatisplus - ready to replace configuration...");

        MybatisConfiguration current = factoryBean.getConfiguration();

        // Without a configuration there is nothing to copy from, so the factory bean is left as it
        // was.
        if(current == null) {
            log.warn("current mybatis configuration is null!");

            return;
        }

        Enhancer enhancer = new Enhancer();

        enhancer.setSuperclass(MybatisConfiguration.class);

        // Every overridable method called on the proxy is routed to intercept, including calls the
        // configuration makes on itself.
        enhancer.setCallback(this.configurationInterceptor);

        log.info("drarenor extension-mybatisplus - create configuration proxy..");

        // The proxy is a fresh MybatisConfiguration built by the no-arg constructor; the settings
        // already applied to the previous configuration object are copied onto it, and its
        // interceptors, type handlers, type aliases and scripting languages are handed on.
        MybatisConfiguration proxy = (MybatisConfiguration) enhancer.create();

        // copyProperties works through getter and setter pairs, so the registries below are not
        // covered by it and are set directly by reflection.
        BeanUtils.copyProperties(current, proxy);

        for(String registry : new String[] {"interceptorChain", "typeHandlerRegistry", "typeAliasRegistry", "languageRegistry"}) {
            Field field = ReflectionUtils.findField(Configuration.class, registry);
            ReflectionUtils.makeAccessible(field);
            // The proxy now refers to the same registry objects as the old configuration, so
            // registrations made through either are seen by both.
            ReflectionUtils.setField(field, proxy, ReflectionUtils.getField(field, current));
        }

        log.info("drarenor extension-mybatisplus - replace to configuration proxy finished!");

        factoryBean.setConfiguration(proxy);
    }

    /**
     * An inner, non-static class, so it can read the outer customizer's duplicate-name flag.
     */
    public class MybatisConfigurationInterceptor implements MethodInterceptor {
        /**
         * Captures the path from text such as "file [/app/mapper/UserMapper.xml]"; the URL form
         * captures the jar path and then the entry path inside it.
         */
        private final Pattern FILE_PATTERN = Pattern.compile("file \\[(.*?\\.xml)]");
        private final Pattern URL_PATTERN = Pattern.compile("URL \\[jar:file:(.*)!/(.*?\\.xml)]");

        /**
         * Bare file name mapped to the last resource string recorded under it; the value is used
         * only in the log message.
         */
        private Map<String, String> loadedXmlFileNameMap = new HashMap<>();

        @Override
        public Object intercept(Object obj, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
            String methodName = method.getName();

            if(methodName.equals("addResultMap")) {
                ResultMap rm = (ResultMap)args[0];
                String id = rm.getId();

                MybatisConfiguration target = (MybatisConfiguration) obj;

                // Returning null skips the real addResultMap, so the first map registered under an
                // id stays and later ones are dropped with only an error log.
                if(target.hasResultMap(id)) {
                    log.error("drarenor extension-mybatisplus configuration interceptor - mapper["+rm.getId()+"] is ignored, because it exists, maybe from xml file");

                    return null;
                }
            } else if(methodName.equals("addLoadedResource") && DWSqlSessionFactoryBeanConfigurationCustomizer.this.allowProcessDuplicateXMLFileName==false) {

                    String resource = (String) args[0];

                    // Resource strings that match neither pattern give null and are not recorded;
                    // in every case the call still falls through to the real method below.
                    String xmlFileName = this.extractFileName(resource);

                    if(xmlFileName != null) {
                        this.loadedXmlFileNameMap.put(xmlFileName, resource);
                    }


            } else if(methodName.equals("isResourceLoaded")  && DWSqlSessionFactoryBeanConfigurationCustomizer.this.allowProcessDuplicateXMLFileName==false) {
                    String resource = (String) args[0];


                    String xmlFileName = this.extractFileName(resource);

                    // Example: after "file [/a/UserMapper.xml]" is recorded, "URL
                    // [jar:file:/lib/x.jar!/mapper/UserMapper.xml]" yields "UserMapper.xml", which
                    // is found, so true is returned without asking the real configuration.
                    if(xmlFileName != null && this.loadedXmlFileNameMap.containsKey(xmlFileName)) {
                        log.error(String.format("drarenor extension-mybatisplus configuration interceptor - resource[%s] is ignored, because the xml file name is already loaded(from %s)", resource,this.loadedXmlFileNameMap.get(xmlFileName)));

                        return true;
                    }
            }

            // All other methods, and the cases above that were not short-circuited, run the real
            // MybatisConfiguration implementation.
            return methodProxy.invokeSuper(obj, args);
        }

        /**
         * 从资源字符串中提取文件名
         */
        public String extractFileName(String resourceString) {
            // find() is used rather than matches(), so text around the bracketed part is allowed;
            // the file form is tried before the jar URL form.
            Matcher fileMatcher = FILE_PATTERN.matcher(resourceString);
            if (fileMatcher.find()) {
                return extractFileNameFromPath(fileMatcher.group(1));
            }

            // 匹配 URL 格式中的文件名
            Matcher urlMatcher = URL_PATTERN.matcher(resourceString);
            if (urlMatcher.find()) {
                // Group 2 is the entry path inside the jar, so the jar location plays no part and
                // two jars holding the same entry name give the same file name.
                return extractFileNameFromPath(urlMatcher.group(2));
            }

            return null;
        }

        private String extractFileNameFromPath(String path) {
            // The path splits at its last separator of either kind (Windows paths may mix them).
            int lastSlashIndex = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            // With no separator the whole path is already the file name; for example
            // "mapper\UserMapper.xml" splits at index 6 and yields "UserMapper.xml".
            if (lastSlashIndex != -1) {
                return path.substring(lastSlashIndex + 1);
            }
            return path;
        }

        /**
         * 判断两个字符串是否表示同一个 XML 文件
         */
        public boolean isSameXMLFile(String resourceString1, String resourceString2) {
            String fileName1 = extractFileName(resourceString1);
            String fileName2 = extractFileName(resourceString2);

            // If either string matches neither pattern, the answer is false, even when both
            // strings are identical.
            return fileName1 != null && fileName1.equals(fileName2);
        }
    }
}

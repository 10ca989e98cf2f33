/*
 * Builds a MybatisConfiguration with a non-default setting, an alias and a type handler, and puts
 * it into a MybatisSqlSessionFactoryBean. It runs the customizer and checks that the bean now
 * holds a CGLIB proxy that keeps all three. It then takes the proxy's interceptor and tests its
 * XML-file name comparison directly.
 */
package com.drarenor.app.com.drarenor.app.extension.mybatisplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;
import com.drarenor.app.com.drarenor.app.extension.mybatisplus.DWSqlSessionFactoryBeanConfigurationCustomizer.MybatisConfigurationInterceptor;

import java.util.UUID;

import org.apache.ibatis.type.StringTypeHandler;
import org.junit.jupiter.api.Test;
import org.springframework.cglib.proxy.Factory;

/**
 * The customizer as MyBatis-Plus calls it: settings, aliases and type handlers survive the swap, and XML file names compare by bare name.
 */
class DWSqlSessionFactoryBeanConfigurationCustomizerTest {
    @Test
    void swapKeepsSettingsAndComparesXmlFileNames() {
        MybatisConfiguration current = new MybatisConfiguration();
        // MybatisConfiguration defaults this setting to true, so false here shows that the proxy
        // copied it and did not just start from the defaults.
        current.setMapUnderscoreToCamelCase(false);
        current.getTypeAliasRegistry().registerAlias("uuid", UUID.class);
        current.getTypeHandlerRegistry().register(UUID.class, StringTypeHandler.class);
        MybatisSqlSessionFactoryBean factoryBean = new MybatisSqlSessionFactoryBean();
        factoryBean.setConfiguration(current);

        new DWSqlSessionFactoryBeanConfigurationCustomizer().customize(factoryBean);

        MybatisConfiguration proxy = factoryBean.getConfiguration();
        assertTrue(proxy instanceof Factory);
        assertFalse(proxy.isMapUnderscoreToCamelCase());
        assertEquals(UUID.class, proxy.getTypeAliasRegistry().resolveAlias("uuid"));
        assertTrue(proxy.getTypeHandlerRegistry().hasTypeHandler(UUID.class));

        // This expects the interceptor to be the proxy's first callback.
        MybatisConfigurationInterceptor interceptor = (MybatisConfigurationInterceptor) ((Factory) proxy).getCallback(0);
        // The folders and the protocols differ, a file path against a jar URL, but the bare name
        // UserMapper.xml is the same, so they count as one XML file.
        assertTrue(interceptor.isSameXMLFile("file [/app/mapper/a/UserMapper.xml]", "URL [jar:file:/app/lib/ext.jar!/mapper/b/UserMapper.xml]"));
        // These descriptions name the same mapper but no XML file, so they must not count as the
        // same file.
        assertFalse(interceptor.isSameXMLFile("interface com.example.UserMapper", "namespace:com.example.UserMapper"));
        // Mixed backslash and slash separators still reduce to the bare name UserMapper.xml.
        assertTrue(interceptor.isSameXMLFile("file [C:\\proj/mapper\\UserMapper.xml]", "file [/app/UserMapper.xml]"));
    }
}

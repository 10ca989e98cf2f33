package com.drarenor.app.extension.mybatisplus.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.drarenor.app.com.drarenor.app.extension.mybatisplus.DWSqlSessionFactoryBeanConfigurationCustomizer;

import java.util.Collections;

import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The registration file brings the customizer in, and MyBatis-Plus hands it the factory bean.
 */
class DWMybatisPlusCustomizerAutoConfigurationTest {
    @EnableAutoConfiguration
    static class App {
    }

    private ConfigurableApplicationContext start(String allowAddDuplicateId) {
        // Both settings are passed as command-line arguments, so they reach the auto-configuration
        // as Spring properties and are never set as system properties.
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE)
                .run("--mybatis-plus.mapper-locations=classpath*:mapper/**/*.xml",
                     "--" + DWSqlSessionFactoryBeanConfigurationCustomizer.PROPERTY_KEY_ALLOW_ADD_RESULT_MAP_DUPLICATE_ID + "=" + allowAddDuplicateId);
    }

    @Test
    void customizedConfigurationSkipsSameNamedXmlAndDuplicateResultMap() {
        try(ConfigurableApplicationContext context = this.start("true")) {
            assertTrue(context.containsBean("dw-sql-session-factory-bean-configuration-customizer"));

            Configuration configuration = context.getBean(SqlSessionFactory.class).getConfiguration();
            assertTrue(Enhancer.isEnhanced(configuration.getClass()));
            assertTrue(configuration.hasStatement("test.a.UserMapper.selectOne"));
            // The test.b file has the same bare name as test.a's, so it is treated as already
            // loaded and its statement is skipped.
            assertFalse(configuration.hasStatement("test.b.UserMapper.selectOne"));

            ResultMap first = new ResultMap.Builder(configuration, "test.map", Integer.class, Collections.emptyList()).build();
            configuration.addResultMap(first);
            // MyBatis normally throws IllegalArgumentException when a result map id is added
            // twice. Here the second add must pass quietly and leave the first map in place.
            configuration.addResultMap(new ResultMap.Builder(configuration, "test.map", Long.class, Collections.emptyList()).build());
            assertSame(first, configuration.getResultMap("test.map"));
        }
    }

    @Test
    void noCustomizerWhenDuplicateIdIsNotAllowed() {
        try(ConfigurableApplicationContext context = this.start("false")) {
            assertFalse(context.containsBean("dw-sql-session-factory-bean-configuration-customizer"));

            Configuration configuration = context.getBean(SqlSessionFactory.class).getConfiguration();
            assertEquals(MybatisConfiguration.class, configuration.getClass());
            // Without the customizer, the second UserMapper.xml is parsed too, so test.b's
            // statement exists.
            assertTrue(configuration.hasStatement("test.b.UserMapper.selectOne"));
        }
    }
}

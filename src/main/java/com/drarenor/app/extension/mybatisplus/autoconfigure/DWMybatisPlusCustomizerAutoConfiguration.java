/*
 * Registers the MyBatis configuration customizer as a named bean, but only when MyBatis-Plus's
 * customizer interface is on the classpath and the result-map property is "true" or absent. The
 * customizer's duplicate-XML-file-name flag comes from a separate property that defaults to false.
 */
package com.drarenor.app.extension.mybatisplus.autoconfigure;

import com.baomidou.mybatisplus.autoconfigure.SqlSessionFactoryBeanCustomizer;
import com.drarenor.app.com.drarenor.app.extension.mybatisplus.DWSqlSessionFactoryBeanConfigurationCustomizer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
@ConditionalOnClass(value = {SqlSessionFactoryBeanCustomizer.class})
@ConditionalOnProperty(
        name = DWSqlSessionFactoryBeanConfigurationCustomizer.PROPERTY_KEY_ALLOW_ADD_RESULT_MAP_DUPLICATE_ID,
        havingValue = "true",
        matchIfMissing = true
)
public class DWMybatisPlusCustomizerAutoConfiguration {
    public DWMybatisPlusCustomizerAutoConfiguration() {
    }

    @Bean(
        value = "dw-sql-session-factory-bean-configuration-customizer"
    )
    public DWSqlSessionFactoryBeanConfigurationCustomizer dwSqlSessionFactoryBeanConfigurationCustomizer(Environment environment) {
        DWSqlSessionFactoryBeanConfigurationCustomizer customizer = new DWSqlSessionFactoryBeanConfigurationCustomizer();

        // parseBoolean gives true only for "true" in any letter case, so a missing or misspelled
        // value keeps the file-name check on.
        customizer.setAllowProcessDuplicateXMLFileName(
                Boolean.parseBoolean(environment.getProperty("dap.mybatis.configuration.allow-process-duplicate-xml-file-name", "false"))
        );

        return customizer;
    }
}

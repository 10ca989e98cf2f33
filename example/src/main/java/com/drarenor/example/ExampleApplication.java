/*
 * Starts the Spring Boot application through DWOrderedExtLayerSourceSpringApplication inside
 * try-with-resources, so the context is closed on exit. It then prints the class of the
 * SqlSessionFactory's configuration, the context class loader with its URLs, and the rows
 * GreetingMapper returns for minId 1.
 */
package com.drarenor.example;

import com.drarenor.app.service.simplified.spring.DWOrderedExtLayerSourceSpringApplication;

import java.net.URLClassLoader;
import java.util.Arrays;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Example caller: starts through the ordered extension-layer application and prints what it got.
 */
@SpringBootApplication
public class ExampleApplication {
    public static void main(String[] args) {
        try(ConfigurableApplicationContext context = new DWOrderedExtLayerSourceSpringApplication(ExampleApplication.class).run(args)) {
            System.out.println("configuration class: " + context.getBean(SqlSessionFactory.class).getConfiguration().getClass().getName());

            // The cast expects the thread's context class loader to be a URLClassLoader once run
            // has returned; any other loader ends main with a ClassCastException.
            URLClassLoader contextClassLoader = (URLClassLoader) Thread.currentThread().getContextClassLoader();
            System.out.println("context class loader: " + contextClassLoader + " " + Arrays.toString(contextClassLoader.getURLs()));

            System.out.println("rows: " + context.getBean(GreetingMapper.class).selectGreetings(1));
        }
    }
}

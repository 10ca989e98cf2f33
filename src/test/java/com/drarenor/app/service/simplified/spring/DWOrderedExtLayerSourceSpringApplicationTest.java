/*
 * Writes two temporary jars for group demo: a base jar without a layer and a jar in layer custom,
 * each with its own same.txt. They go base-first into a URLClassLoader that becomes the thread's
 * context class loader. With the layers property "other, custom", running
 * DWOrderedExtLayerSourceSpringApplication must swap in a DWLocalFirstClassLoader that lists the
 * layer jar first, so same.txt reads "layer". It must also set the duplicate-result-map system
 * property to "true". The finally block restores the loader and clears both properties so that
 * later tests are unaffected.
 */
package com.drarenor.app.service.simplified.spring;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.drarenor.app.com.drarenor.app.extension.mybatisplus.DWSqlSessionFactoryBeanConfigurationCustomizer;
import com.drarenor.app.event.simplified.DWSimplifiedApolloApplicationListener;
import com.drarenor.app.service.simplified.DWLocalFirstClassLoader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * The ordered start puts a group's layer jar before its base jar in the context class loader.
 */
class DWOrderedExtLayerSourceSpringApplicationTest {
    @Configuration
    static class App {
    }

    private static URL writeJar(Path jar, String dapInfo, String resourceText) throws Exception {
        // Closing the JarOutputStream in try-with-resources finishes the archive before its URL is
        // returned and read.
        try(OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out)) {
            jarOut.putNextEntry(new JarEntry("META-INF/dap.info"));
            jarOut.write(dapInfo.getBytes(StandardCharsets.UTF_8));
            jarOut.putNextEntry(new JarEntry("same.txt"));
            jarOut.write(resourceText.getBytes(StandardCharsets.UTF_8));
        }
        return jar.toUri().toURL();
    }

    @Test
    void layerJarComesFirstInContextClassLoader(@TempDir Path folder) throws Exception {
        // There is no layer line, so this jar is layer 0, the base layer.
        URL base = writeJar(folder.resolve("base.jar"), "group=demo\n", "base");
        // "custom" is second in "other, custom", so this jar is layer 2 and must sort ahead of the
        // base jar.
        URL layer = writeJar(folder.resolve("layer.jar"), "group=demo\nlayer=custom\n", "layer");

        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // The base jar is listed first here, so a layer-first order can only come from the
        // application reordering by layer.
        try(URLClassLoader groups = new URLClassLoader(new URL[] {base, layer}, original)) {
            Thread.currentThread().setContextClassLoader(groups);
            // The layers are set as a system property before run, since getExtensionLayersString
            // reads them from there.
            System.setProperty(DWSimplifiedApolloApplicationListener.PROPERTY_KEY_EXTENSION_LAYERS, "other, custom");

            DWOrderedExtLayerSourceSpringApplication application = new DWOrderedExtLayerSourceSpringApplication(App.class);
            application.setWebApplicationType(WebApplicationType.NONE);
            try(ConfigurableApplicationContext context = application.run()) {
                DWLocalFirstClassLoader loader = assertInstanceOf(DWLocalFirstClassLoader.class, Thread.currentThread().getContextClassLoader());
                assertArrayEquals(new URL[] {layer, base}, loader.getURLs());
                // Local-first lookup returns the first URL that holds same.txt, the layer jar, and
                // would give "base" if the base jar came first.
                try(InputStream in = loader.getResource("same.txt").openStream()) {
                    assertEquals("layer", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                assertEquals("true", System.getProperty(DWSqlSessionFactoryBeanConfigurationCustomizer.PROPERTY_KEY_ALLOW_ADD_RESULT_MAP_DUPLICATE_ID));
            }
        } finally {
            Thread.currentThread().setContextClassLoader(original);
            System.clearProperty(DWSimplifiedApolloApplicationListener.PROPERTY_KEY_EXTENSION_LAYERS);
            System.clearProperty(DWSqlSessionFactoryBeanConfigurationCustomizer.PROPERTY_KEY_ALLOW_ADD_RESULT_MAP_DUPLICATE_ID);
        }
    }
}

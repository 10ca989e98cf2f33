/*
 * Builds a parent URLClassLoader over one temporary folder and a DWLocalFirstClassLoader over
 * another folder plus the test-classes location, each folder holding its own same.txt. It checks
 * that the local copy wins for getResource, that getResources lists the local copy then the
 * parent's, and that a resource reachable both ways appears once. It also checks that a local
 * class is defined by the local loader while java.lang.String still comes from the parent chain.
 */
package com.drarenor.app.service.simplified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The local-first rules that let a higher layer's class or same-named resource win.
 */
class DWLocalFirstClassLoaderTest {
    @Test
    void ownUrlsComeBeforeParentWithoutDuplicates(@TempDir Path folder) throws Exception {
        Path parentFolder = Files.createDirectories(folder.resolve("parent"));
        Path localFolder = Files.createDirectories(folder.resolve("local"));
        Files.writeString(parentFolder.resolve("same.txt"), "parent");
        Files.writeString(localFolder.resolve("same.txt"), "local");
        URL parentResource = parentFolder.resolve("same.txt").toUri().toURL();
        URL localResource = localFolder.resolve("same.txt").toUri().toURL();
        URL testClasses = DWLocalFirstClassLoaderTest.class.getProtectionDomain().getCodeSource().getLocation();

        try(URLClassLoader parent = new URLClassLoader(new URL[] {parentFolder.toUri().toURL()}, this.getClass().getClassLoader());
            DWLocalFirstClassLoader loader = new DWLocalFirstClassLoader(new URL[] {localFolder.toUri().toURL(), testClasses}, parent)) {
            assertEquals(localResource, loader.getResource("same.txt"));
            assertEquals(List.of(localResource, parentResource), Collections.list(loader.getResources("same.txt")));
            // The test-classes copy is reachable both locally and through the parent's own parent,
            // and the set keeps that equal URL only once.
            assertEquals(1, Collections.list(loader.getResources("mapper/a/UserMapper.xml")).size());

            // A parent-first loader would return the class the test's own loader already defined.
            // Local-first makes this loader define it again.
            assertSame(loader, loader.loadClass(DWLocalFirstClassLoaderTest.class.getName()).getClassLoader());
            assertSame(String.class, loader.loadClass("java.lang.String"));
        }
    }
}

/*
 * Groups found files by package name and flattens them on demand for counting and sizing.
 */
package com.zalvenia.security.tasks.optimizations.files;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Files found for cleaning, kept per package name.
 */
public class FilesToCleanStorage {
    /**
     * LinkedHashMap keeps packages in insertion order, so the flattened list follows the order
     * packages were first added.
     */
    private final Map<String, List<File>> files = new LinkedHashMap<>();

    public void add(String packageName, File file) {
        files.computeIfAbsent(packageName, k -> new ArrayList<>()).add(file);
    }

    public ArrayList<File> getAllFilesAsArray() {
        ArrayList<File> all = new ArrayList<>();
        for (List<File> list : files.values())
            all.addAll(list);
        return all;
    }
}

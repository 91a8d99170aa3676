/*
 * Creates and extracts zip archives with java.util.zip. zipFolder walks the source depth-first and
 * names each entry relative to the source's parent, so the source's own name is the top level.
 * unZipFolder replays the entries in archive order and can swap that first path segment for
 * another name.
 */
package com.talrabex.uniplugin_file.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * 压缩文件或目录，zip里的顶层名称就是它的名称
     */
    public static void zipFolder(String src, String zipFile) throws IOException {
        File file = new File(src);
        if (!file.exists()) {
            throw new IOException("目录或文件不存在：" + src);
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zip(file, file.getName(), out);
        }
    }

    private static void zip(File file, String name, ZipOutputStream out) throws IOException {
        if (file.isDirectory()) {
            // Directories get their own entry ending in /, so empty folders survive a round trip.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] files = file.listFiles();
            for (File child : files == null ? new File[0] : files) {
                zip(child, name + "/" + child.getName(), out);
            }
        } else {
            out.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
    }

    public static void unZipFolder(String zipFile, String outDir) throws IOException {
        unZipFolder(zipFile, outDir, null);
    }

    /**
     * 解压到outDir，rename不为空时zip里的顶层名称改为rename
     */
    public static void unZipFolder(String zipFile, String outDir, String rename) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                if (rename != null) {
                    int index = name.indexOf('/');
                    // Replaces the text before the first slash: dir/sub/a.txt with rename new
                    // becomes new/sub/a.txt, and a top-level file entry is renamed whole.
                    name = index < 0 ? rename : rename + name.substring(index);
                }
                File file = new File(outDir, name);
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are created for each file, because an archive need not list
                    // directory entries before their files.
                    file.getParentFile().mkdirs();
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}

/*
 * One entry of a file listing, filled in by UriUtils.bean and returned as JSON, where the tests
 * read it back under names such as isFile, length, originalLength and childCount.
 */
package com.talrabex.uniplugin_file.bean;

public class FileBean {

    private String name;
    private String path;
    private boolean isFile;
    private boolean isDirectory;
    /**
     * Already formatted text from FileUtil.getFormatFileDate, not epoch milliseconds.
     */
    private String lastModified;
    /**
     * Readable size such as 2.00KB; empty text for directories.
     */
    private String length;
    /**
     * Byte count written as decimal text, for example "5"; empty for directories.
     */
    private String originalLength;
    /**
     * Number of direct children of a directory; 0 for files.
     */
    private int childCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean getIsFile() {
        return isFile;
    }

    public void setIsFile(boolean isFile) {
        this.isFile = isFile;
    }

    public boolean getIsDirectory() {
        return isDirectory;
    }

    public void setIsDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getOriginalLength() {
        return originalLength;
    }

    public void setOriginalLength(String originalLength) {
        this.originalLength = originalLength;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }
}

/*
 * Serializable bean describing one downloadable release file: its target OS and architecture,
 * whether it bundles a JRE, whether it is an installer, and its file name. Instances are made
 * either through the full constructor or through the no-argument constructor plus setters, and are
 * collected into a release's file list.
 */
package com.evnedor.version;

import java.io.Serializable;

public class FileInfo implements Serializable {
    private OS os = null;
    private Architecture architecture = null;
    private boolean withJre = false;
    private boolean installer = false;
    private String file = null;

    /**
     * Leaves every reference field null and both flags false until the setters fill them in.
     */
    public FileInfo() {
    }

    public FileInfo(OS os, Architecture architecture, boolean withJre, boolean installer, String file) {
        this.os = os;
        this.architecture = architecture;
        this.withJre = withJre;
        this.installer = installer;
        this.file = file;
    }

    public OS getOs() {
        return os;
    }

    public void setOs(OS os) {
        this.os = os;
    }

    public Architecture getArchitecture() {
        return architecture;
    }

    public void setArchitecture(Architecture architecture) {
        this.architecture = architecture;
    }

    public boolean isWithJre() {
        return withJre;
    }

    public void setWithJre(boolean withJre) {
        this.withJre = withJre;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public boolean isInstaller() {
        return installer;
    }

    public void setInstaller(boolean installer) {
        this.installer = installer;
    }
}

/*
 * Holds one release entry of the version list: release date, version, name, description and files.
 * It compares entries by version number, which is how the newest release is picked.
 */
package com.evnedor.version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SingleVersionInfo implements Serializable {
    private long releaseDate = 0;
    private String version = null;
    private String name = null;
    private String descriprion = null;
    /**
     * Starts as an empty list, so a new entry has no null files until setFiles replaces the list.
     */
    private List<FileInfo> files = new ArrayList<FileInfo>();

    public SingleVersionInfo() {
    }

    public void setReleaseDate(long releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescriprion(String descriprion) {
        this.descriprion = descriprion;
    }

    public void setFiles(List<FileInfo> files) {
        this.files = files;
    }

    public boolean newerThan(SingleVersionInfo other) {
        return newerThan(other.getVersion());
    }

    /**
     * Версии сравниваются как десятичные числа, как их читает VersionManager: "1.3" новее "1.25".
     */
    public boolean newerThan(String other) {
        // Both strings are parsed as floats, so a null or non-numeric version throws, and values
        // that parse equal, such as "1.2" and "1.20", are not newer.
        return Float.parseFloat(version) > Float.parseFloat(other);
    }
}

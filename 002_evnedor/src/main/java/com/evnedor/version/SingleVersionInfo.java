package com.evnedor.version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SingleVersionInfo implements Serializable {
    private long releaseDate = 0;
    private String version = null;
    private String name = null;
    private String descriprion = null;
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
     * Версии сравниваются по числам между точками, так "1.10" новее "1.9".
     */
    public boolean newerThan(String other) {
        String[] mine = version.split("\\.");
        String[] theirs = other.split("\\.");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            int a = i < mine.length ? Integer.parseInt(mine[i].trim()) : 0;
            int b = i < theirs.length ? Integer.parseInt(theirs[i].trim()) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }
}

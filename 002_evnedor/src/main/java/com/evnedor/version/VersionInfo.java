/*
 * Holds the list of published releases and picks the newest one by pairwise comparison through
 * SingleVersionInfo.newerThan. The whole object is converted to and from XML by the XStream
 * instance from Utils. main builds one release with its per-platform file list and writes it to
 * disk. VersionManager downloads and parses the same kind of document to decide whether to offer
 * an update.
 */
package com.evnedor.version;

import com.evnedor.utils.AddressUtils;
import com.evnedor.utils.Utils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VersionInfo implements Serializable {
    private List<SingleVersionInfo> versions = new ArrayList<SingleVersionInfo>();

    public List<SingleVersionInfo> getVersions() {
        return versions;
    }

    public void setVersions(List<SingleVersionInfo> versions) {
        this.versions = versions;
    }

    public void addVersion(SingleVersionInfo version) {
        versions.add(version);
    }

    /**
     * True when the newest release is not newer than the given version string; with an empty list
     * getLastVersion returns null, so this call throws NullPointerException.
     */
    public boolean isLastVersion(String version) {
        return !getLastVersion().newerThan(version);
    }

    /**
     * Makes a single pass that keeps the first entry and replaces it only when newerThan reports
     * the candidate as newer than the current pick; returns null when the list is empty.
     */
    public SingleVersionInfo getLastVersion() {
        SingleVersionInfo last = null;
        for (SingleVersionInfo svi : versions) {
            if (last == null) {
                last = svi;
            } else if (svi.newerThan(last)) {
                last = svi;
            }
        }
        return last;
    }

    /**
     * Builds a release 1.2 entry with fourteen files and writes it as XML: six each for Windows
     * and Linux (plain jar, installer and JRE-bundled installer for both architectures) and two
     * for Mac, x64 only (jar and dmg).
     */
    public static void main(String[] args) {
        VersionInfo versionInfo = new VersionInfo();
        SingleVersionInfo release = new SingleVersionInfo();
        // The release date is stored as epoch milliseconds taken at the moment this runs.
        release.setReleaseDate(System.currentTimeMillis());
        release.setVersion("1.2");
        release.setName("HK Uploader");
        release.setDescriprion("Улучшения и нововведения");
        List<FileInfo> files = new ArrayList<FileInfo>();
        files.add(new FileInfo(OS.windows, Architecture.x32, false, false, "HK_Upload_Win32.jar"));
        files.add(new FileInfo(OS.windows, Architecture.x32, false, true, "HK_Upload_Windows_x32.exe"));
        files.add(new FileInfo(OS.windows, Architecture.x32, true, true, "HK_Upload_Windows_x32_jre.exe"));
        files.add(new FileInfo(OS.windows, Architecture.x64, false, false, "HK_Upload_Win64.jar"));
        files.add(new FileInfo(OS.windows, Architecture.x64, false, true, "HK_Upload_Windows_x64.exe"));
        files.add(new FileInfo(OS.windows, Architecture.x64, true, true, "HK_Upload_Windows_x64_jre.exe"));
        files.add(new FileInfo(OS.linux, Architecture.x32, false, false, "HK_Upload_Linux32.jar"));
        files.add(new FileInfo(OS.linux, Architecture.x32, false, true, "HK_Upload_Linux_x32.sh"));
        files.add(new FileInfo(OS.linux, Architecture.x32, true, true, "HK_Upload_Linux_x32_jre.sh"));
        files.add(new FileInfo(OS.linux, Architecture.x64, false, false, "HK_Upload_Linux64.jar"));
        files.add(new FileInfo(OS.linux, Architecture.x64, false, true, "HK_Upload_Linux_x64.sh"));
        files.add(new FileInfo(OS.linux, Architecture.x64, true, true, "HK_Upload_Linux_x64_jre.sh"));
        files.add(new FileInfo(OS.mac, Architecture.x64, false, false, "HK_Upload_Mac.jar"));
        files.add(new FileInfo(OS.mac, Architecture.x64, false, true, "HK_Upload_Mac.dmg"));
        release.setFiles(files);
        versionInfo.addVersion(release);
        // The output name is the same versionInfo name that VersionManager appends to the files
        // site URL when it fetches the list.
        try (FileWriter writer = new FileWriter("C:\\Vendor\\NHK Upload\\"
                + AddressUtils.versionInfo)) {
            Utils.getXStream().toXML(versionInfo, writer);
        } catch (IOException e) {
            // do nothing
        }
    }
}

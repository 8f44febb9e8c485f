/*
 * Tests the data files behind the files site with the TestSite started once for the class. The
 * first test writes the pattern, banner and version XML through their main methods and reads each
 * file back. Another test fills one image's data into every code pattern through CodesManager and
 * checks that the pattern info is also cached in the settings folder. The last checks that the
 * newest release is picked by numeric version. readWritten deletes each written file so that runs
 * do not see each other's output.
 */
package com.evnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnedor.banner.BannerInfo;
import com.evnedor.codes.CodesManager;
import com.evnedor.codes.PatternInfo;
import com.evnedor.codes.PatternManager;
import com.evnedor.data.SingleImageData;
import com.evnedor.data.Tag;
import com.evnedor.settings.CodeType;
import com.evnedor.utils.AddressUtils;
import com.evnedor.utils.Utils;
import com.evnedor.version.SingleVersionInfo;
import com.evnedor.version.VersionInfo;

import java.io.File;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.BeforeClass;
import org.junit.Test;

public class FilesSiteTest {

    @BeforeClass
    public static void site() throws Exception {
        TestSite.start();
    }

    /** Reads back what a main() wrote to its (Windows) path, then removes the file. */
    private static Object readWritten(String folder, String name) {
        // The folder string already ends with a separator, so the file name is appended directly.
        File file = new File(folder + name);
        try {
            return Utils.getXStream().fromXML(file);
        } finally {
            // The file is deleted whether or not it parsed, so a failed read leaves nothing behind
            // for the next run.
            file.delete();
        }
    }

    @Test
    public void mainWritersGiveXmlThatReadsBack() {
        PatternInfo.main(new String[0]);
        PatternInfo patterns = (PatternInfo) readWritten("C:\\ExampleVendor\\Image Upload\\", AddressUtils.patternInfo);
        assertEquals("http://imagesite.example/", patterns.getSiteUrl());
        assertEquals("{imageUrl}", patterns.getCodePattern(CodeType.directLink).getPattern());
        // Seven code patterns are expected, one for each code type that the later test loops over.
        assertEquals(7, patterns.getCodePatterns().size());

        BannerInfo.main(new String[0]);
        BannerInfo banner = (BannerInfo) readWritten("C:\\ExampleVendor\\Image Upload\\", AddressUtils.bannerInfo);
        assertEquals("http://banner-host.example/", banner.getLinkAddress());

        VersionInfo.main(new String[0]);
        VersionInfo versions = (VersionInfo) readWritten("C:\\Vendor\\NHK Upload\\", AddressUtils.versionInfo);
        assertEquals("1.2", versions.getLastVersion().getVersion());
    }

    @Test
    public void codesFillImageDataIntoEveryPattern() {
        // The upper-case ".PNG" in the path is expected to come out as a lower-case ".png" in the
        // links below.
        SingleImageData image = new SingleImageData("/tmp/cat.PNG", "abc12");
        image.setShortLink("http://s.example/x1");
        image.setServer("01");
        // GregorianCalendar months start at 0, so month 2 is March. The expected date folder is
        // server "01" plus "2012" plus "03", which gives "01201203"; the day does not appear in
        // it.
        image.setUploadDate(new GregorianCalendar(2012, 2, 5).getTimeInMillis());
        image.setTags(Arrays.asList(new Tag(1, "кот", 2), new Tag(2, "собака", 1)));
        String site = AddressUtils.siteURL;

        assertEquals("http://s.example/x1", CodesManager.getCode(CodeType.shortLink, image));
        assertEquals(site + "show-image.php?id=abc12", CodesManager.getCode(CodeType.pagePreview, image));
        assertEquals(site + "image/01201203/abc12.png", CodesManager.getCode(CodeType.directLink, image));
        assertEquals("[URL=" + site + "show-image.php?id=abc12][IMG]" + site + "thumb/01201203/abc12.png[/IMG][/URL]",
                CodesManager.getCode(CodeType.bbcodePreview, image));
        // No code type may leave a "{" placeholder unfilled for an image with all fields set.
        for (CodeType type : CodeType.values()) {
            assertFalse(type.name(), CodesManager.getCode(type, image).contains("{"));
        }
        assertEquals("кот, собака", Utils.getTagNames(image.getTags()));
        // Dollar signs and backslashes in the values are kept as they are.
        image.setShortLink("http://s.example/a$1\\b");
        assertEquals("http://s.example/a$1\\b", CodesManager.getCode(CodeType.shortLink, image));

        // The served pattern info is kept in the settings folder for when the files site is unreachable.
        PatternInfo cached = (PatternInfo) Utils.getXStream().fromXML(new File(Utils.getSettingsDir(), AddressUtils.patternInfo));
        // Compares only the site URL of the cached copy with the one PatternManager holds.
        assertEquals(PatternManager.getPatternInfo().getSiteUrl(), cached.getSiteUrl());
    }

    /**
     * Sets only the version number, which is all that the comparison reads.
     */
    private static SingleVersionInfo version(String number) {
        SingleVersionInfo version = new SingleVersionInfo();
        version.setVersion(number);
        return version;
    }

    @Test
    public void newestVersionIsPicked() {
        VersionInfo versions = new VersionInfo();
        // The entries are added out of order, with "1.25" last, so neither the last-added entry
        // nor string order gives the answer. As floats, 1.3 > 1.25 > 1.2, so "1.3" is the newest.
        versions.addVersion(version("1.2"));
        versions.addVersion(version("1.3"));
        versions.addVersion(version("1.25"));
        assertEquals("1.3", versions.getLastVersion().getVersion());
        assertTrue(versions.isLastVersion("1.3"));
        assertFalse(versions.isLastVersion("1.25"));
    }
}

package site;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the image-hosting site's files site: pattern, version and banner info as XStream
 * (default settings) writes com.evnedor.codes.PatternInfo, com.evnedor.version.VersionInfo and
 * com.evnedor.banner.BannerInfo, every address in them pointing at this stand-in, and the banner.
 */
class FilesSite {

    private static final long RELEASED = System.currentTimeMillis();

    /**
     * needsLineBreak, name, pattern: those of PatternInfo.main.
     */
    private static final String[][] PATTERNS = {{"false", "previewUrl", "{siteUrl}show-image.php?id={imageId}"},
            {"false", "imageUrl", "{siteUrl}image/{server}{year}{month}/{imageId}{format}"},
            {"false", "thumbUrl", "{siteUrl}thumb/{server}{year}{month}/{imageId}.png"},
            {"true", "directLink", "{imageUrl}"}, {"false", "bbcodePreview", "[URL={previewUrl}][IMG]{thumbUrl}[/IMG][/URL]"},
            {"false", "bbcodeImage", "[URL={siteUrl}][IMG]{imageUrl}[/IMG][/URL]"},
            {"false", "htmlImage", "<a href='{siteUrl}' title='Пример Сайта' ><img src='{imageUrl}' /></a>"},
            {"false", "htmlPreview", "<a href='{previewUrl}' title='Пример Сайта' ><img src='{thumbUrl}' /></a>"},
            {"true", "shortLink", "{shortUrl}"}, {"true", "pagePreview", "{previewUrl}"}};

    static void serve(Request r, String name) throws IOException {
        String base = r.base();
        if (name.equals("patterns.xml")) {
            String variables = "", codes = "";
            for (String[] p : PATTERNS) {
                String key = p[1].endsWith("Url") ? "string" : "com.evnedor.settings.CodeType";
                String entry = "    <entry>\n      <" + key + ">" + p[1] + "</" + key + ">\n      <com.evnedor.codes.Pattern>\n"
                        + "        <needsLineBreak>" + p[0] + "</needsLineBreak>\n        <pattern>" + esc(p[2]) + "</pattern>\n"
                        + "      </com.evnedor.codes.Pattern>\n    </entry>\n";
                variables += key.equals("string") ? entry : "";
                codes += key.equals("string") ? "" : entry;
            }
            r.send(200, "text/xml", "<com.evnedor.codes.PatternInfo>\n  <siteUrl>" + esc(base) + "</siteUrl>\n  <bugtrackerUrl>"
                    + esc(base) + "</bugtrackerUrl>\n  <variablePatterns>\n" + variables + "  </variablePatterns>\n  <codePatterns>\n"
                    + codes + "  </codePatterns>\n</com.evnedor.codes.PatternInfo>");
        } else if (name.equals("version.xml")) {
            r.send(200, "text/xml", "<com.evnedor.version.VersionInfo>\n  <versions>\n"
                    + "    <com.evnedor.version.SingleVersionInfo>\n      <releaseDate>" + RELEASED + "</releaseDate>\n"
                    + "      <version>1.3</version>\n      <name>HK Uploader</name>\n"
                    + "      <descriprion>Улучшения и нововведения</descriprion>\n      <files>\n        <com.evnedor.version.FileInfo>\n"
                    + "          <os>linux</os>\n          <architecture>x64</architecture>\n          <withJre>false</withJre>\n"
                    + "          <installer>false</installer>\n          <file>HK_Upload_Linux64.jar</file>\n"
                    + "        </com.evnedor.version.FileInfo>\n      </files>\n    </com.evnedor.version.SingleVersionInfo>\n  </versions>\n</com.evnedor.version.VersionInfo>");
        } else if (name.equals("banner.xml")) {
            r.send(200, "text/xml", "<com.evnedor.banner.BannerInfo>\n"
                    + "  <imageAddress>" + esc(base) + "files/banner.png</imageAddress>\n"
                    + "  <linkAddress>" + esc(base) + "</linkAddress>\n"
                    + "  <linkDescription>Хостинг картинок (сайт-заглушка)</linkDescription>\n</com.evnedor.banner.BannerInfo>");
        } else if (name.equals("banner.png")) {
            r.send(200, "image/png", banner(base));
        } else {
            r.send(404, "text/plain", "Нет такого файла");
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    /**
     * A 468x60 banner naming the site's address.
     */
    private static byte[] banner(String base) throws IOException {
        BufferedImage img = new BufferedImage(468, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(40, 90, 160), 468, 60, new Color(120, 180, 230)));
        g.fillRect(0, 0, 468, 60);
        g.setColor(Color.WHITE);
        g.setFont(new Font("Dialog", Font.BOLD, 20));
        g.drawString("Хостинг картинок", 14, 28);
        g.setFont(new Font("Dialog", Font.PLAIN, 13));
        g.drawString(base + " — сайт-заглушка", 14, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}

/*
 * Gathers static helpers that the rest of the application shares. These cover persisting XML
 * through one lazily built XStream under the settings folder, platform-aware modifier checks,
 * Swing tree enabling, icon scaling and dashed selection frames, and comma-joined id strings for
 * requests. They also normalize image lists read from disk and write screenshots or downloaded
 * files to temporary files. Downloads build their HttpClient through NhkUtils and apply the proxy
 * settings through ProxyUtils before running the request.
 */
package com.evnedor.utils;

import com.evnedor.data.ImagesData;
import com.evnedor.data.SingleImageData;
import com.evnedor.data.Tag;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Общие вспомогательные методы приложения.
 */
public class Utils {

    public static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);

    /**
     * Null until the first getXStream call; that call builds the instance, and every caller gets
     * the same one afterwards.
     */
    private static XStream xStream = null;

    /**
     * XStream для settings.xml, файлов с данными пользователей и файлов с сайта.
     */
    public static XStream getXStream() {
        if (xStream == null) {
            xStream = new XStream(new DomDriver("UTF-8"));
        }
        return xStream;
    }

    public static File getSettingsDir() {
        // The .evnedor folder in the user's home holds settings.xml and the cached site files;
        // this method only builds the path and does not create the folder.
        return new File(System.getProperty("user.home"), ".evnedor");
    }

    public static boolean isCtrl(InputEvent e) {
        // On Mac the Command key, reported as meta, plays the role of Ctrl, so shortcut checks
        // look at it instead.
        return NativeUtils.isMac() ? e.isMetaDown() : e.isControlDown();
    }

    public static boolean isShift(InputEvent e) {
        return e.isShiftDown();
    }

    /**
     * Sets the flag on the component and then, depth first, on every descendant that is a
     * Container child.
     */
    public static void setEnabledRecursively(Component component, boolean enabled) {
        component.setEnabled(enabled);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                setEnabledRecursively(child, enabled);
            }
        }
    }

    public static String getImageIds(List<SingleImageData> imagesData) {
        List<String> ids = new ArrayList<String>();
        for (SingleImageData imageData : imagesData) {
            ids.add(imageData.getUploadedImageId());
        }
        // Ids are joined with a comma and no space; for example, two images give "id1,id2", and an
        // empty list gives an empty string.
        return join(ids, ",");
    }

    public static String getTagIds(List<Tag> tags) {
        List<String> ids = new ArrayList<String>();
        for (Tag tag : tags) {
            ids.add("" + tag.getId());
        }
        return join(ids, ",");
    }

    public static String getTagNames(List<Tag> tags) {
        List<String> names = new ArrayList<String>();
        for (Tag tag : tags) {
            names.add(tag.getTag());
        }
        // Names are joined with a comma and a space, so the tags "кот" and "собака" read "кот,
        // собака".
        return join(names, ", ");
    }

    private static String join(List<String> values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            // The separator goes in only once the builder is non-empty. So the values "", "x" give
            // "x" rather than ",x", and the values "a", "b" give "a,b".
            sb.append(sb.length() > 0 ? separator : "").append(value);
        }
        return sb.toString();
    }

    /**
     * Расширение файла в нижнем регистре, например ".png" или "png"; пустая строка без расширения.
     */
    public static String getFileExt(String fileName, boolean withDot) {
        // Only the last path element is searched for a dot, so a dot in a folder name is ignored.
        // "/tmp/cat.PNG" gives ".png" with the dot and "png" without it.
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf(".");
        if (dot == -1) {
            return "";
        }
        return name.substring(withDot ? dot : dot + 1).toLowerCase();
    }

    public static ImageIcon getScaledImageIcon(ImageIcon icon, int width, int height) {
        // Both sizes are fixed, so the image is stretched to exactly width by height and its
        // aspect ratio is not kept.
        return new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
    }

    /**
     * Пунктирная рамка между двумя углами: штрихи длины dash через промежутки space, сдвинутые на
     * phase (бегущий пунктир выделения).
     */
    public static void drawStripedRectangle(Graphics2D g2d, int x1, int y1, int x2, int y2, int dash, int space, int phase) {
        Stroke old = g2d.getStroke();
        // A one-pixel line with the dash pattern {dash, space}; changing phase between repaints
        // makes the dashes appear to move.
        g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{dash, space}, phase));
        // The corners are normalized so the frame is the same whichever corner a drag started
        // from. From (10,20) to (4,5), the rectangle is drawn at (4,5) with size 6 by 15.
        g2d.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        // Puts back the caller's stroke so later painting on the same graphics is unaffected.
        g2d.setStroke(old);
    }

    public static void copyToClipboard(String text) {
        StringSelection selection = new StringSelection(text);
        // The selection object also acts as its own clipboard owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /**
     * Приводит загруженные данные к виду, на который рассчитан остальной код: список картинок без
     * пустых записей, у каждой картинки есть список тегов и формат.
     */
    public static void checkImagesData(ImagesData imagesData) {
        if (imagesData.getImagesData() == null) {
            imagesData.setImagesData(new ArrayList<SingleImageData>());
        }
        Iterator<SingleImageData> iterator = imagesData.getImagesData().iterator();
        while (iterator.hasNext()) {
            SingleImageData imageData = iterator.next();
            // Null entries are removed through the iterator itself, which avoids a
            // ConcurrentModificationException during the loop.
            if (imageData == null) {
                iterator.remove();
                continue;
            }
            if (imageData.getTags() == null) {
                imageData.setTags(new ArrayList<Tag>());
            }
            try {
                // The getter is called only to see whether it throws NullPointerException. If it
                // does, the format becomes the local file's extension with its dot, or ".png" when
                // there is no local path.
                imageData.getImageFormat();
            } catch (NullPointerException e) {
                imageData.setImageFormat(imageData.getLocalImageSrc() != null ? getFileExt(imageData.getLocalImageSrc(), true) : ".png");
            }
        }
    }

    /**
     * Сохраняет картинку во временный PNG файл.
     */
    public static File saveImageToFile(BufferedImage image) throws Exception {
        // Each call makes a new file with the "screenshot" prefix and the ".png" suffix; nothing
        // here deletes it.
        File file = File.createTempFile("screenshot", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * Скачивает файл по ссылке во временный файл с тем же расширением; null при ошибке.
     */
    public static File copyUrlToTemp(String url) {
        GetMethod get = new GetMethod(url);
        try {
            HttpClient client = NhkUtils.getHttpClient();
            ProxyUtils.setupProxy(client, get);
            // Any status other than 200 returns null before a temp file is created.
            if (client.executeMethod(get) != HttpStatus.SC_OK) {
                return null;
            }
            // The temp file takes the URL path's extension, so a path ending in ".jpg" gives a
            // ".jpg" file; a path without an extension gets an empty suffix.
            File file = File.createTempFile("image", getFileExt(get.getPath(), true));
            InputStream in = get.getResponseBodyAsStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
            return file;
        } catch (Throwable e) {
            LoggingUtils.message("Не удалось скачать файл: " + url);
            return null;
        } finally {
            // Runs on every exit, including the early null returns, so the connection goes back to
            // the client.
            get.releaseConnection();
        }
    }

    public static void browseSite(String url) throws Exception {
        Desktop.getDesktop().browse(new URI(url));
    }
}

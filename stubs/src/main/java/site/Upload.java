package site;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the image-hosting site: what it does with an uploaded image (JPEG conversion, resizing, the thumbnail and its information strip).
 */
class Upload {

    static final int THUMB_SIZE = 200;

    static SiteServer.Image store(Request r) throws IOException {
        SiteServer.Image image = new SiteServer.Image();
        BufferedImage img;
        try {
            ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(r.file));
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            image.ext = "." + reader.getFormatName().toLowerCase().replace("jpeg", "jpg");
            img = reader.read(0);
        } catch (Exception e) {
            image.error = "Файл " + (r.fileName != null ? r.fileName + " " : "") + "не является картинкой. Разрешены картинки JPEG, PNG, GIF и BMP.";
            return image;
        }
        image.data = r.file;
        boolean resize = r.param("resize").equals("1");
        if (resize || r.param("tojpeg").equals("1")) {
            img = scale(img, resize ? Integer.parseInt(r.param("resize_to").trim()) : Integer.MAX_VALUE, BufferedImage.TYPE_INT_RGB);
            String quality = r.param("jpeg_quality").trim();
            image.data = jpeg(img, quality.isEmpty() ? 90 : Integer.parseInt(quality));
            image.ext = ".jpg";
        }
        BufferedImage thumb = scale(img, THUMB_SIZE, BufferedImage.TYPE_INT_ARGB);
        if (r.param("watermark").equals("1")) {
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(new Color(0, 0, 0, 160));
            g.fillRect(0, thumb.getHeight() - 14, thumb.getWidth(), 14);
            g.setColor(Color.WHITE);
            g.setFont(new Font("Dialog", Font.PLAIN, 10));
            g.drawString(img.getWidth() + "x" + img.getHeight() + ", " + (image.data.length + 1023) / 1024 + " КБ", 3, thumb.getHeight() - 3);
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", out);
        image.thumb = out.toByteArray();
        return image;
    }

    /**
     * Fits the image into max x max (never enlarging) on a new image of the given type; an opaque
     * type gets a white background.
     */
    static BufferedImage scale(BufferedImage img, int max, int type) {
        double k = Math.min(1.0, (double) max / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) Math.round(img.getWidth() * k));
        int h = Math.max(1, (int) Math.round(img.getHeight() * k));
        BufferedImage out = new BufferedImage(w, h, type);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        if (type == BufferedImage.TYPE_INT_RGB) {
            g.fillRect(0, 0, w, h);
        }
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static byte[] jpeg(BufferedImage img, int quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        writer.setOutput(ios);
        writer.write(null, new IIOImage(img, null, null), param);
        ios.close();
        writer.dispose();
        return out.toByteArray();
    }
}

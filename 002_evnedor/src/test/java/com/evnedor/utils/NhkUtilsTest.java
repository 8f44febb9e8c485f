package com.evnedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnedor.ImageUploader;
import com.evnedor.TestSite;
import com.evnedor.codes.CodesManager;
import com.evnedor.data.DataManager;
import com.evnedor.data.SingleImageData;
import com.evnedor.data.Tag;
import com.evnedor.settings.CodeType;
import com.evnedor.settings.SettingsDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The site's HTTP interface as the uploader calls it, against the site stand-in.
 */
public class NhkUtilsTest {

    /**
     * Built from nanoTime so the address is new to the running site and registration succeeds.
     */
    private static String email;

    @BeforeClass
    public static void account() throws Exception {
        // Must run first: it sets the temporary home and the site address before NhkUtils or the
        // settings read them.
        TestSite.frame();
        email = "nhk" + System.nanoTime() + "@mail.example";
        assertTrue(NhkUtils.register(email, "secret"));
    }

    @Before
    public void login() {
        assertTrue(NhkUtils.login(email, "secret"));
    }

    @After
    public void hideDialogs() throws Exception {
        SwingUtilities.invokeAndWait(() -> ImageUploader.hideAllInnerDialogs());
    }

    /** Whether a label under root, or under the main window when root is null, contains the text. */
    private static boolean shown(Component root, String text) throws Exception {
        // The empty task waits until events already queued on the event thread, such as a message
        // just shown, have run. Only then is the frame's layered pane searched.
        if (root == null) {
            SwingUtilities.invokeAndWait(() -> { });
            root = ImageUploader.getUploaderFrame().getLayeredPane();
        }
        if (root instanceof JLabel && ((JLabel) root).getText().contains(text)) {
            return true;
        }
        // Searches depth first. A component that is not a Container gives an empty array, which
        // ends that branch.
        for (Component c : root instanceof Container ? ((Container) root).getComponents() : new Component[0]) {
            if (shown(c, text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike shown, this needs the checkbox text to match exactly, and it returns the first match
     * found depth first.
     */
    private static JCheckBox option(Component root, String text) {
        if (root instanceof JCheckBox && ((JCheckBox) root).getText().equals(text)) {
            return (JCheckBox) root;
        }
        for (Component c : root instanceof Container ? ((Container) root).getComponents() : new Component[0]) {
            JCheckBox found = option(c, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static SingleImageData upload() throws Exception {
        File png = File.createTempFile("cat", ".png");
        // A blank 40x30 image. The JPEG test later checks that the served file has these same
        // sizes.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", png);
        SingleImageData image = new SingleImageData(png.getPath());
        assertNotNull(NhkUtils.uploadImage(image));
        return image;
    }

    /** The image as the server's list gives it, or null. */
    private static SingleImageData listed(SingleImageData image) {
        // Fetches the whole list on each call. The result is null once the image is gone, as after
        // a delete.
        for (SingleImageData sid : NhkUtils.getImagesList()) {
            if (sid.getUploadedImageId().equals(image.getUploadedImageId())) {
                return sid;
            }
        }
        return null;
    }

    @Test
    public void loginFillsSettingsAndWrongPasswordOrTakenAddressFail() throws Exception {
        String ruid = SettingsDialog.getInstance().getApplicationSettings().getRuid();
        assertEquals(email, SettingsDialog.getInstance().getApplicationSettings().getEmail());
        assertTrue(ruid.length() > 0);

        // A failed login must leave the stored ruid as it was.
        assertFalse(NhkUtils.login(email, "wrong"));
        assertEquals(ruid, SettingsDialog.getInstance().getApplicationSettings().getRuid());
        assertFalse(NhkUtils.register(email.toUpperCase(), "other"));
        assertTrue(shown(null, "уже зарегистрирован"));
    }

    @Test
    public void restoreOnlyForKnownAddress() {
        assertTrue(NhkUtils.restore(email));
        // A newly made address is unknown to the site, so restore fails for it.
        assertFalse(NhkUtils.restore("nobody" + System.nanoTime() + "@mail.example"));
    }

    @Test
    public void uploadWithJpegConversionMatchesInfoAndList() throws Exception {
        // The checkbox is found by its label in the settings dialog. Its old state is put back in
        // the finally block so later uploads are not converted.
        final JCheckBox jpeg = option(SettingsDialog.getInstance(), "Оптимизировать картинку в JPG");
        final boolean was = jpeg.isSelected();
        SwingUtilities.invokeAndWait(() -> jpeg.setSelected(true));
        SingleImageData image;
        try {
            image = upload();
        } finally {
            SwingUtilities.invokeAndWait(() -> jpeg.setSelected(was));
        }
        assertEquals(".jpg", image.getImageFormat());
        assertEquals("01", image.getServer());
        assertFalse(image.isPrivateImage() || image.isDeleteProtect());
        // The direct link, built from the served patterns, gives the image that was sent.
        BufferedImage served = ImageIO.read(new URL(CodesManager.getCode(CodeType.directLink, image)));
        assertEquals(40, served.getWidth());
        assertEquals(30, served.getHeight());

        SingleImageData listed = listed(image);
        assertEquals(image.getShortLink(), listed.getShortLink());
        assertEquals(image.getUploadDate(), listed.getUploadDate());
        assertEquals(".jpg", listed.getImageFormat());
    }

    @Test
    public void privacyAndProtectionShowInListAndProtectedImageSurvivesDelete() throws Exception {
        // a ends up private and protected. b is protected with a and then unprotected on its own.
        SingleImageData a = upload(), b = upload();
        assertTrue(NhkUtils.togglePrivacy(a, true));
        assertTrue(NhkUtils.toggleDeleteProtection(Arrays.asList(a, b), true));
        assertTrue(NhkUtils.toggleDeleteProtection(b, false));
        assertTrue(listed(a).isPrivateImage() && listed(a).isDeleteProtect());
        assertFalse(listed(b).isPrivateImage() || listed(b).isDeleteProtect());

        // Both deletes report success, yet the protected image a stays listed and only b is
        // removed.
        assertTrue(NhkUtils.deleteImage(a));
        assertTrue(NhkUtils.deleteImage(b));
        assertNotNull(listed(a));
        assertNull(listed(b));
    }

    /**
     * Sorted as "name:weight" strings so the server's order does not matter. With natural String
     * order, "ёж" sorts after "собака" because ё comes after я in Unicode.
     */
    private static String names(List<Tag> tags) {
        List<String> names = new ArrayList<String>();
        for (Tag tag : tags) {
            names.add(tag.getTag() + ":" + tag.getWeight());
        }
        names.sort(null);
        return names.toString();
    }

    @Test
    public void tagsSavedComeBackWithWeightsAndDeleteAndSimilar() throws Exception {
        SingleImageData a = upload(), b = upload();
        // Both images get "кот" and "собака". The second call adds "ёж" to b and removes b's
        // second tag, "собака", so "кот" is left with weight 2 and the other two tags with weight
        // 1.
        NhkUtils.editTags(Arrays.asList(a, b), "кот, собака", new ArrayList<Tag>());
        NhkUtils.editTags(b, "ёж", Arrays.asList(b.getTags().get(1)));
        assertEquals("кот, собака", Utils.getTagNames(a.getTags()));
        assertEquals("кот, ёж", Utils.getTagNames(b.getTags()));

        assertEquals("кот, ёж", Utils.getTagNames(listed(b).getTags()));
        assertEquals("[кот:2, собака:1, ёж:1]", names(DataManager.getUserTags()));

        // Deleting "кот" removes it from every image, leaving "собака" on a and "ёж" on b, each
        // with weight 1.
        NhkUtils.deleteTag(a.getTags().get(0));
        assertEquals("[собака:1, ёж:1]", names(NhkUtils.getUserTagsList()));
        assertEquals("ёж", Utils.getTagNames(listed(b).getTags()));
        // Similar tags go by GET with the query in the address, which must keep the site's port.
        assertEquals(Arrays.asList("собака"), NhkUtils.loadSimilar("Со"));
        assertEquals(new ArrayList<String>(), NhkUtils.loadSimilar("х"));
    }
}

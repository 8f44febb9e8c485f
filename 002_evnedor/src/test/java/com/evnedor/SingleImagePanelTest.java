/*
 * Exercises image tiles in ImageUploader: adding them by drop, paste and folder, upload, the codes
 * dialog, privacy and protection, deletion, a refused upload, the preview's zoom and the
 * double-click copy setting. window() builds a temporary folder of sample files once. Most tests
 * log in as a fresh account, add tiles, and wait with until, which polls and then flushes the
 * event queue before asserting. The helpers walk the frame's layered pane for labels and fields,
 * and the settings dialog for check boxes found by their text. logout runs after each test and
 * hides dialogs and logs out on the event thread.
 */
package com.evnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnedor.codes.CodesManager;
import com.evnedor.data.DataManager;
import com.evnedor.data.SingleImageData;
import com.evnedor.image.GifIcon;
import com.evnedor.settings.CodeType;
import com.evnedor.settings.SettingsDialog;
import com.evnedor.utils.NhkUtils;
import com.evnedor.utils.Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SingleImagePanelTest {

    /**
     * Sample folder: one.png and two.png at the top, sub/three.png, sub/deeper/four.png, anim.gif
     * and text.png.
     */
    static File dir;

    @BeforeClass
    public static void window() throws Exception {
        TestSite.frame();
        dir = Files.createTempDirectory("images").toFile();
        // mkdirs creates both levels, so the nested PNG writes below succeed.
        new File(dir, "sub/deeper").mkdirs();
        for (String name : new String[] {"one.png", "two.png", "sub/three.png", "sub/deeper/four.png"}) {
            // Each sample PNG is a blank 40 by 30 ARGB image.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, name));
        }
        // A two-frame GIF written as a sequence; the preview test expects it to load as a GifIcon.
        ImageWriter gif = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(new File(dir, "anim.gif"));
        gif.setOutput(out);
        gif.prepareWriteSequence(null);
        gif.writeToSequence(new IIOImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), null, null), null);
        gif.writeToSequence(new IIOImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), null, null), null);
        gif.endWriteSequence();
        out.close();
        // A .png name over non-image bytes; its upload is refused, and it serves as the local-only
        // tile in the delete test.
        Files.write(new File(dir, "text.png").toPath(), "not an image".getBytes());
    }

    @After
    public void logout() throws Exception {
        onEdt(() -> {
            ImageUploader.hideAllInnerDialogs();
            ImageUploader.logout();
        });
    }

    static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /**
     * Polls up to 300 times at 50 ms (about 15 s). The empty invokeAndWait lets UI work queued
     * with the change run before the final check.
     */
    static void until(String what, java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        onEdt(() -> { });
        assertTrue(what, condition.getAsBoolean());
    }

    static void login() throws Exception {
        // nanoTime gives each call a new account, so tests do not see each other's server images.
        String email = "tile" + System.nanoTime() + "@mail.example";
        assertTrue(NhkUtils.register(email, "secret"));
        ImageUploader.login(email, "secret", null);
        until("logged in", ImageUploader::isLoggedIn);
    }

    static SingleImagePanel add(String name, boolean upload) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        SingleImagePanel[] panel = new SingleImagePanel[1];
        onEdt(() -> panel[0] = ImageUploader.createImagePanel(new File(dir, name).getAbsolutePath(), upload));
        return panel[0];
    }

    static void uploaded(SingleImagePanel... panels) throws Exception {
        // Waits until no tile anywhere is processing and none of the given tiles is loading; each
        // of them must then have an uploaded id.
        until("uploaded", () -> SingleImagePanel.getTotalProcessing() == 0 && Arrays.stream(panels).allMatch(p -> !p.loading));
        for (SingleImagePanel panel : panels) {
            assertNotNull(panel.imageData.getUploadedImageId());
        }
    }

    static SingleImageData onServer(SingleImagePanel panel) {
        // Finds the panel's data in the server list using equals; null means the server no longer
        // has the image.
        return NhkUtils.getImagesList().stream().filter(i -> i.equals(panel.imageData)).findFirst().orElse(null);
    }

    /**
     * Depth-first search; a component is checked before its children. A label or text field
     * matches when its text contains the given text. Other types match only when text is null.
     */
    static Component find(Container root, Class<?> type, String text) {
        for (Component c : root.getComponents()) {
            String t = c instanceof JLabel ? ((JLabel) c).getText() : c instanceof JTextField ? ((JTextField) c).getText() : null;
            if (type.isInstance(c) && (text == null || (t != null && t.contains(text)))) {
                return c;
            }
            Component found = c instanceof Container ? find((Container) c, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Component shown(Class<?> type, String text) {
        // Searching from the layered pane covers the content pane and anything layered above it.
        return find(ImageUploader.getUploaderFrame().getLayeredPane(), type, text);
    }

    static String clipboard() throws Exception {
        // Throws if the clipboard holds no string flavor.
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    static void setting(String text, boolean on) throws Exception {
        onEdt(() -> {
            AbstractButton box = (AbstractButton) findText(SettingsDialog.getInstance(), text);
            // Clicks only when the state differs, so repeated calls leave the box as asked;
            // doClick fires the box's listeners the way a user click does.
            if (box.isSelected() != on) {
                box.doClick();
            }
        });
    }

    static Component findText(Container root, String text) {
        for (Component c : root.getComponents()) {
            // String.valueOf turns a button without text into "null" instead of failing.
            if (c instanceof AbstractButton && String.valueOf(((AbstractButton) c).getText()).contains(text)) {
                return c;
            }
            Component found = c instanceof Container ? findText((Container) c, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Transferable files(File... files) {
        // Offers only the file-list flavor and returns the list whatever flavor is asked for.
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.equals(DataFlavor.javaFileListFlavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(files);
            }
        };
    }

    @Test
    public void droppedFilesAndFolderUploadAtOnceWithCodesOfTheBatchCopied() throws Exception {
        login();
        setting("Искать картинки в добавляемых папках рекурсивно", true);
        onEdt(() -> {
            TransferHandler handler = ImageUploader.getUploaderFrame().getTransferHandler();
            // Calling importData with a TransferSupport built on the root pane goes through the
            // frame's drop handling without a real drag.
            assertTrue(handler.importData(new TransferHandler.TransferSupport(ImageUploader.getUploaderFrame().getRootPane(),
                    files(new File(dir, "one.png"), new File(dir, "sub")))));
        });
        List<SingleImagePanel> panels = ImageUploader.imagePanels;
        // one.png plus sub searched recursively gives 3 tiles: one.png, sub/three.png and
        // sub/deeper/four.png.
        assertEquals(3, panels.size());
        uploaded(panels.toArray(new SingleImagePanel[0]));
        String codes = clipboard();
        for (SingleImagePanel panel : panels) {
            assertTrue(codes.contains(CodesManager.getCode(CodeType.pagePreview, panel.imageData)));
            assertEquals(1, panel.upperPanel.getComponentCount());
            assertTrue(panel.showCodes.isEnabled() && panel.privacy.isEnabled());
        }
        // The clipboard holds one code per line, one line for each of the 3 tiles.
        assertEquals(3, codes.split("\n").length);
    }

    @Test
    public void folderIsSearchedRecursivelyOnlyWhenTheSettingSaysSo() throws Exception {
        int before = ImageUploader.imagePanels.size();
        setting("Искать картинки в добавляемых папках рекурсивно", false);
        // Without recursion, sub yields only three.png, so exactly one tile is added.
        onEdt(() -> ImageUploader.addFiles(Arrays.asList(new File(dir, "sub"))));
        // The setting is restored before the assertions, so a failure does not leave it off for
        // later tests.
        setting("Искать картинки в добавляемых папках рекурсивно", true);
        assertEquals(before + 1, ImageUploader.imagePanels.size());
        // The newest tile sits at index 0 of imagePanels.
        assertEquals(new File(dir, "sub/three.png").getAbsolutePath(), ImageUploader.imagePanels.get(0).imageData.getLocalImageSrc());
    }

    @Test
    public void pastedFilesAndImagesBecomeTiles() throws Exception {
        int before = ImageUploader.imagePanels.size();
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(files(new File(dir, "one.png")), null);
        // A pasted file list becomes a tile for that file.
        onEdt(ImageUploader::pasteImages);
        assertEquals(new File(dir, "one.png").getAbsolutePath(), ImageUploader.imagePanels.get(0).imageData.getLocalImageSrc());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.imageFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.equals(DataFlavor.imageFlavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                // A pasted 20 by 10 image is written to a file, and the test reads back its width
                // of 20.
                return new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
            }
        }, null);
        onEdt(ImageUploader::pasteImages);
        assertEquals(before + 2, ImageUploader.imagePanels.size());
        assertEquals(20, ImageIO.read(new File(ImageUploader.imagePanels.get(0).imageData.getLocalImageSrc())).getWidth());
    }

    @Test
    public void uploadedImagesComeBackFromTheServerAndLocalOnesStay() throws Exception {
        login();
        SingleImagePanel local = add("one.png", false);
        SingleImagePanel sent = add("two.png", true);
        uploaded(sent);
        String id = sent.imageData.getUploadedImageId();
        onEdt(() -> {
            // Drops the uploaded image from local data and saves, so after logging in again it can
            // come back only from the server list.
            DataManager.getImagesData().getImagesData().remove(sent.imageData);
            DataManager.saveImagesData();
        });
        String email = SettingsDialog.getInstance().getApplicationSettings().getEmail();
        // Calls this class's @After method directly to hide dialogs and log out.
        logout();
        ImageUploader.login(email, "secret", null);
        // Looks the tile up with a data object that carries only the uploaded id.
        until("server images merged", () -> ImageUploader.getCachedImagePanel(new SingleImageData(null, id)) != null);
        // The restored server image plus the local-only tile gives 2 tiles.
        assertEquals(2, ImageUploader.imagePanels.size());
        assertTrue(ImageUploader.imagePanels.stream().anyMatch(p -> local.imageData.getLocalImageSrc().equals(p.imageData.getLocalImageSrc())));
        // Data that can't be written is reported.
        File data = new File(Utils.getSettingsDir(), SettingsDialog.getInstance().getApplicationSettings().getRuid() + ".xml");
        // Replaces the data file with a directory of the same name, so saving fails and the error
        // label must appear; the directory is removed afterwards.
        assertTrue(data.delete() && data.mkdir());
        onEdt(DataManager::saveImagesData);
        until("save error shown", () -> shown(JLabel.class, "Не удалось сохранить данные о картинках") != null);
        data.delete();
    }

    @Test
    public void codesDialogShowsEveryCodeAndCopiesTheSelection() throws Exception {
        login();
        SingleImagePanel panel = add("one.png", true);
        uploaded(panel);
        onEdt(panel.showCodes::doClick);
        String direct = CodesManager.getCode(CodeType.directLink, panel.imageData);
        for (CodeType codeType : CodeType.values()) {
            // The codes dialog shows a label for every CodeType.
            assertNotNull(shown(JLabel.class, CodeType.getName(codeType)));
        }
        // Selecting all text in the direct-link field must put that code on the clipboard.
        onEdt(((JTextField) shown(JTextField.class, direct))::selectAll);
        assertEquals(direct, clipboard());
    }

    @Test
    public void privacyAndProtectionOfTheSelectionReachTheServer() throws Exception {
        login();
        SingleImagePanel one = add("one.png", true);
        SingleImagePanel two = add("two.png", true);
        uploaded(one, two);
        // Privacy is switched on for one only. Protection is then clicked on two while both are
        // selected, so it must reach both. The server must show one as private and protected, and
        // two as protected only.
        onEdt(one.privacy::doClick);
        until("private", () -> Boolean.TRUE.equals(one.imageData.isPrivateImage()));
        onEdt(() -> {
            one.setSelected(true);
            two.setSelected(true);
            two.protection.doClick();
        });
        until("protected", () -> one.imageData.isDeleteProtect() && two.imageData.isDeleteProtect());
        assertTrue(onServer(one).isPrivateImage() && onServer(one).isDeleteProtect());
        assertTrue(!onServer(two).isPrivateImage() && onServer(two).isDeleteProtect());
        assertTrue(one.protection.isSelected());
    }

    @Test
    public void deleteRemovesLocallyOrFromTheServerButKeepsProtectedOnes() throws Exception {
        login();
        SingleImagePanel local = add("text.png", false);
        SingleImagePanel kept = add("one.png", true);
        SingleImagePanel gone = add("two.png", true);
        uploaded(kept, gone);
        // Protected directly on the server, so deleting it from the server must fail.
        NhkUtils.toggleDeleteProtection(kept.imageData, true);
        // DeleteTask runs synchronously on the test thread; the local tile's removal is still
        // awaited with until.
        new DeleteTask(local, false, false).run();
        until("local tile removed", () -> !ImageUploader.imagePanels.contains(local));
        onEdt(() -> {
            kept.setSelected(true);
            gone.setSelected(true);
        });
        // Both tiles are selected: gone leaves the list and the server, kept stays in both, and
        // the label reports 1 failed server delete.
        new DeleteTask(gone, true, true).run();
        until("server tile removed", () -> !ImageUploader.imagePanels.contains(gone));
        assertNull(onServer(gone));
        assertNotNull(onServer(kept));
        assertTrue(ImageUploader.imagePanels.contains(kept));
        assertNotNull(shown(JLabel.class, "Не удалось удалить с сайта картинок: 1"));
        // The deleted image is also gone from local data.
        assertFalse(DataManager.getImagesData().getImagesData().contains(gone.imageData));
    }

    @Test
    public void refusedUploadShowsTheErrorAndLeavesTheTileUploadable() throws Exception {
        login();
        SingleImagePanel good = add("one.png", true);
        Thread.sleep(500);
        SingleImagePanel panel = add("text.png", true);
        until("upload finished", () -> !panel.loading);
        assertNotNull(shown(JLabel.class, "text.png не является картинкой"));
        // The refusal ended the batch last; the good image's code is copied all the same.
        assertEquals(CodesManager.getCode(SettingsDialog.getInstance().getUploadedImagesCopyCodeType(), good.imageData), clipboard());
        assertNull(panel.imageData.getUploadedImageId());
        // The refused tile keeps no id, its upload button stays enabled and its codes button
        // disabled.
        assertTrue(panel.upload.isEnabled() && !panel.showCodes.isEnabled());
    }

    @Test
    public void previewZoomsWithCtrlWheelAndStopsPaintingWhenClosed() throws Exception {
        SingleImagePanel panel = add("anim.gif", false);
        until("preview enabled", panel.preview::isEnabled);
        onEdt(panel.preview::doClick);
        until("preview shown", () -> shown(PreviewComponent.class, null) != null);
        PreviewComponent preview = (PreviewComponent) shown(PreviewComponent.class, null);
        assertTrue(preview.finalIcon instanceof GifIcon);
        // Ctrl plus one wheel notch with rotation -1 must bring the zoom to 110.
        onEdt(() -> preview.dispatchEvent(new MouseWheelEvent(preview, MouseEvent.MOUSE_WHEEL, 0, InputEvent.CTRL_DOWN_MASK,
                5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
        assertEquals(110, preview.zoom);
        onEdt(ImageUploader::hideAllInnerDialogs);
        // Hiding the inner dialogs must clear the preview's draw flag.
        assertFalse(preview.drawIcon[0]);
    }

    @Test
    public void doubleClickCopiesTheChosenCodeOnlyWhenTheSettingIsOn() throws Exception {
        login();
        SingleImagePanel panel = add("one.png", true);
        uploaded(panel);
        // A MOUSE_CLICKED event with click count 2 at (5,5), dispatched straight to the preview.
        Runnable doubleClick = () -> panel.imagePreview.dispatchEvent(new MouseEvent(panel.imagePreview, MouseEvent.MOUSE_CLICKED,
                0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
        setting("Копировать код по клику на картинке", true);
        onEdt(doubleClick);
        assertEquals(CodesManager.getCode(SettingsDialog.getInstance().getPreviewDoubleClickCopyCodeType(), panel.imageData), clipboard());
        setting("Копировать код по клику на картинке", false);
        // With the setting off, the preset clipboard text must survive the double click; the
        // setting is switched back on before the assertion.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("before"), null);
        onEdt(doubleClick);
        setting("Копировать код по клику на картинке", true);
        assertEquals("before", clipboard());
    }
}

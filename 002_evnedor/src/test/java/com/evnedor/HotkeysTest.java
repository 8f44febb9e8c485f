/*
 * Checks the system-wide hotkeys with real key presses sent by java.awt.Robot. The tests cover the
 * default combinations, a combination typed into the settings tab, the paste and dropbox paths
 * that add image tiles, and closing to the tray. Each test starts with the uploader frame shown
 * and an account logged in, creating one on first need, because base hotkeys are registered only
 * while logged in. Each test ends by waiting for uploads and hiding inner dialogs, and the class
 * logs out at the end. Tests share the application's static state, so a test that changes a
 * setting puts it back before it ends.
 */
package com.evnedor;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import com.evnedor.printscreen.PrintscreenDialog;
import com.evnedor.settings.SettingsDialog;
import com.evnedor.ui.HotkeyField;
import com.evnedor.utils.HotkeyUtils;

import java.awt.*;
import java.awt.datatransfer.*;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * System-wide hotkeys pressed as real keys under Xvfb, the tray and the dropbox.
 */
public class HotkeysTest {

    /**
     * Robot sends key events through the operating system, which is how the system-wide hotkeys
     * are reached rather than through Swing listeners.
     */
    private final Robot robot;

    public HotkeysTest() throws Exception {
        robot = new Robot();
    }

    @Before
    public void setUp() throws Exception {
        TestSite.frame();
        // A login made by an earlier test is reused; without one, updateBaseHotkeys registers
        // nothing and no key would act.
        if (!ImageUploader.isLoggedIn()) {
            ImageUploaderTest.login(ImageUploaderTest.newAccount("secret"), "secret");
        }
        ImageUploaderTest.onEdt(() -> ImageUploader.getUploaderFrame().setVisible(true));
        // Gives the frame time to show before any key is pressed.
        Thread.sleep(700);
    }

    /** Logs out, which also releases the system-wide hotkeys, so later tests' keys reach no action. */
    @AfterClass
    public static void logout() throws Exception {
        ImageUploaderTest.onEdt(ImageUploader::logout);
    }

    /** Lets the uploads of the added tiles end and closes what they show. */
    @After
    public void tearDown() throws Exception {
        // Polls up to 100 times every 100 ms, about 10 s, for the uploads started by added tiles
        // to finish.
        for (int i = 0; i < 100 && SingleImagePanel.getTotalProcessing() > 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        ImageUploaderTest.onEdt(ImageUploader::hideAllInnerDialogs);
    }

    /** Presses the keys together; the hotkey's action runs through the Swing thread. */
    private void press(int... keys) throws Exception {
        // Keys go down in order and come up in reverse, like holding Ctrl while tapping the
        // letter.
        for (int key : keys) {
            robot.keyPress(key);
        }
        for (int i = keys.length - 1; i >= 0; i--) {
            robot.keyRelease(keys[i]);
        }
        // The sleep lets the native hotkey thread deliver the press; the empty invokeAndWait then
        // drains whatever the handler queued on the Swing thread, so the assertions see its
        // effect.
        Thread.sleep(1000);
        ImageUploaderTest.onEdt(() -> { });
    }

    private static boolean until(java.util.function.BooleanSupplier condition) throws Exception {
        // Polls every 100 ms up to 50 times, about 5 s, and returns the condition's last value.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    private static boolean shown() {
        return ImageUploader.getUploaderFrame().isShowing();
    }

    private static Window window(Class<?> type, String title) {
        for (Window w : Window.getWindows()) {
            // Only showing windows count, and a title is read through a cast to Dialog, so title
            // lookups are made with dialog types.
            if (w.isShowing() && type.isInstance(w) && (title == null || title.equals(((Dialog) w).getTitle()))) {
                return w;
            }
        }
        return null;
    }

    /**
     * Offers one flavor with fixed data, enough to put an image on the clipboard or hand a file
     * list to a TransferHandler.
     */
    private static Transferable transferable(final DataFlavor flavor, final Object data) {
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {flavor};
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return flavor.equals(f);
            }

            public Object getTransferData(DataFlavor f) {
                return data;
            }
        };
    }

    private static AbstractButton box(String text) {
        // Finds a settings checkbox by a piece of its text.
        return (AbstractButton) ImageUploaderTest.find(SettingsDialog.getInstance(), text);
    }

    @Test
    public void defaultHotkeysRunTheirActions() throws Exception {
        // Ctrl+H is the default open/hide combination: the first press hides the frame and the
        // second shows it again.
        press(VK_CONTROL, VK_H);
        assertFalse(shown());
        press(VK_CONTROL, VK_H);
        assertTrue(shown());

        // Ctrl+B toggles the dialog titled "Dropbox".
        press(VK_CONTROL, VK_B);
        assertNotNull(window(JDialog.class, "Dropbox"));
        press(VK_CONTROL, VK_B);
        assertNull(window(JDialog.class, "Dropbox"));

        // The screenshot hotkey is detected by a new temp file with the "screenshot" prefix that
        // Utils.saveImageToFile uses; the files present beforehand are listed so that old ones
        // don't count.
        final File tmp = new File(System.getProperty("java.io.tmpdir"));
        final List<String> old = Arrays.asList(tmp.list());
        press(VK_CONTROL, VK_I);
        assertTrue(until(() -> Arrays.stream(tmp.list()).anyMatch(name -> name.startsWith("screenshot") && !old.contains(name))));

        // Ctrl+P opens the part-screenshot dialog; the pause lets it take focus before Escape is
        // pressed to close it.
        press(VK_CONTROL, VK_P);
        assertTrue(until(() -> window(PrintscreenDialog.class, null) != null));
        Thread.sleep(500);
        press(VK_ESCAPE);
        assertNull(window(PrintscreenDialog.class, null));
    }

    @Test
    public void pasteHotkeyAddsTheCopiedImage() throws Exception {
        // A 30 by 20 image is put on the clipboard in the image flavor, and the paste hotkey
        // should add exactly one tile.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                transferable(DataFlavor.imageFlavor, new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB)), null);
        int tiles = ImageUploader.imagePanels.size();
        press(VK_CONTROL, VK_U);
        assertTrue(until(() -> ImageUploader.imagePanels.size() == tiles + 1));
    }

    @Test
    public void hotkeyTypedInTheTabReplacesTheOldOne() throws Exception {
        AbstractButton use = box("Показ/скрытие приложения");
        // The hotkey field is the component right after the checkbox in the same parent.
        final HotkeyField field = (HotkeyField) use.getParent().getComponent(Arrays.asList(use.getParent().getComponents()).indexOf(use) + 1);
        ImageUploaderTest.onEdt(() -> {
            SettingsDialog.getInstance().showDialog(ImageUploader.getUploaderFrame());
            for (KeyListener listener : field.getKeyListeners()) {
                // The key event goes straight to the field's listeners on the Swing thread while
                // the dialog is open, instead of being typed.
                listener.keyPressed(new KeyEvent(field, KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, VK_J, CHAR_UNDEFINED));
            }
        });
        try {
            assertEquals("Ctrl+Shift+J", field.getText());
            // Suspended while the settings are open, so that a combination can be typed.
            press(VK_CONTROL, VK_H);
            assertTrue(shown());
            ImageUploaderTest.onEdt(() -> SettingsDialog.getInstance().hideDialog());
            Thread.sleep(700);
            // After the dialog closes, the old Ctrl+H no longer hides the frame, and Ctrl+Shift+J
            // toggles it both ways.
            press(VK_CONTROL, VK_H);
            assertTrue(shown());
            press(VK_CONTROL, VK_SHIFT, VK_J);
            assertFalse(shown());
            press(VK_CONTROL, VK_SHIFT, VK_J);
            assertTrue(shown());

            // Unticking the checkbox is expected to drop the combination straight away, so the
            // frame stays shown.
            ImageUploaderTest.onEdt(() -> use.setSelected(false));
            press(VK_CONTROL, VK_SHIFT, VK_J);
            assertTrue(shown());
        } finally {
            // Restores Ctrl+H and the ticked box and registers the hotkeys again, because the
            // other tests in the class press the defaults.
            ImageUploaderTest.onEdt(() -> {
                SettingsDialog.getInstance().hideDialog();
                field.setHotkeyData(new com.evnedor.settings.HotkeyData(true, false, false, VK_H));
                use.setSelected(true);
                HotkeyUtils.updateBaseHotkeys();
            });
        }
    }

    @Test
    public void droppedFileOnTheDropboxBecomesATileAndClosesIt() throws Exception {
        // The close-dropbox option is switched on for this test and off again at its end.
        final AbstractButton close = box("Закрывать дропбокс");
        ImageUploaderTest.onEdt(() -> close.setSelected(true));
        final File png = File.createTempFile("drop", ".png");
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        int tiles = ImageUploader.imagePanels.size();
        press(VK_CONTROL, VK_B);
        final JDialog dropbox = (JDialog) window(JDialog.class, "Dropbox");
        // The drop is simulated by calling the dialog's TransferHandler with a file-list
        // transferable instead of dragging a file.
        ImageUploaderTest.onEdt(() -> dropbox.getTransferHandler().importData(
                new TransferHandler.TransferSupport(dropbox, transferable(DataFlavor.javaFileListFlavor, Arrays.asList(png)))));
        assertTrue(until(() -> ImageUploader.imagePanels.size() == tiles + 1));
        assertFalse(dropbox.isShowing());
        ImageUploaderTest.onEdt(() -> close.setSelected(false));
    }

    @Test
    public void closingHidesToTheTrayOnlyWhenThereIsOne() throws Exception {
        final boolean tray = SystemTray.isSupported();
        // hideToTrayOnClose should report whether a tray exists, and the frame stays shown only
        // when there is none.
        ImageUploaderTest.onEdt(() -> assertEquals(tray, ImageUploader.hideToTrayOnClose()));
        assertEquals(!tray, shown());
        if (tray) {
            TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
            // A left click, re-sourced to the tray icon, is passed to each of the icon's mouse
            // listeners and should bring the frame back.
            MouseEvent click = new MouseEvent(new JLabel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1);
            click.setSource(icon);
            for (MouseListener listener : icon.getMouseListeners()) {
                listener.mouseClicked(click);
            }
            Thread.sleep(500);
            ImageUploaderTest.onEdt(() -> { });
            assertTrue(shown());
        }
    }
}

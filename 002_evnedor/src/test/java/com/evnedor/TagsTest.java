package com.evnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alee.laf.combobox.WebComboBox;
import com.evnedor.data.DataManager;
import com.evnedor.data.ImagesData;
import com.evnedor.data.SingleImageData;
import com.evnedor.data.Tag;
import com.evnedor.settings.SettingsDialog;
import com.evnedor.settings.TagsFilterLogic;
import com.evnedor.utils.NhkUtils;
import com.evnedor.utils.Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tags of two uploaded images: the editor with suggestions, the tags area, its filter and tag delete.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TagsTest {

    /**
     * Shared by the ordered tests; their tags carry over from one test to the next.
     */
    static SingleImageData a, b;

    @BeforeClass
    public static void images() throws Exception {
        TestSite.frame();
        String email = "tags" + System.nanoTime() + "@example.com";
        // Registers a fresh account and logs in through NhkUtils rather than the frame.
        assertTrue(NhkUtils.register(email, "secret") && NhkUtils.login(email, "secret"));
        // Clears local data so only a and b are shown; t2's tile counts rely on this.
        DataManager.clearImagesData();
        a = upload();
        b = upload();
        DataManager.addImagesData(Arrays.asList(a, b));
        call(new Callable<Object>() {
            public Object call() {
                ImageUploader.getUploaderFrame().setVisible(true);
                return null;
            }
        });
    }

    @AfterClass
    public static void hide() throws Exception {
        call(new Callable<Object>() {
            public Object call() {
                ImageUploader.hideAllInnerDialogs();
                ImageUploader.getUploaderFrame().setVisible(false);
                return null;
            }
        });
    }

    static SingleImageData upload() throws Exception {
        // An 8 by 8 image saved to a file and uploaded; a null result fails the setup.
        SingleImageData image = new SingleImageData(Utils.saveImageToFile(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)).getPath());
        assertTrue(NhkUtils.uploadImage(image) != null);
        return image;
    }

    static <T> T call(final Callable<T> callable) throws Exception {
        // Runs directly when already on the event thread, because invokeAndWait cannot be called
        // from that thread. This happens when until's condition, itself run through call, uses
        // find, which uses call again.
        if (SwingUtilities.isEventDispatchThread()) {
            return callable.call();
        }
        // Carry the result and any checked exception out of the Runnable, which can return
        // neither.
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result[0] = callable.call();
                } catch (Exception e) {
                    error[0] = e;
                }
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        return (T) result[0];
    }

    /** The first component of the type (with the text, if given) under the frame's windows. */
    static <T extends Component> T find(final Class<T> type, final String text) throws Exception {
        return call(new Callable<T>() {
            public T call() {
                T found = find(ImageUploader.getUploaderFrame(), type, text);
                // Owned windows are searched only while nothing has been found and only when they
                // are showing; the first match is kept.
                for (Window w : ImageUploader.getUploaderFrame().getOwnedWindows()) {
                    found = found == null && w.isShowing() ? find(w, type, text) : found;
                }
                return found;
            }
        });
    }

    static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            // With text, a match is cast to AbstractButton and its text must start with the given
            // text, so a prefix such as "собака" finds "собака (1)".
            if (type.isInstance(c) && (text == null || ((AbstractButton) c).getText().startsWith(text))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void until(Callable<Boolean> condition) throws Exception {
        // Up to 200 tries at 50 ms (about 10 s), each checked on the event thread.
        for (int i = 0; i < 200 && !call(condition); i++) {
            Thread.sleep(50);
        }
        assertTrue(call(condition));
    }

    static void click(String text) throws Exception {
        final AbstractButton button = find(AbstractButton.class, text);
        call(new Callable<Object>() {
            public Object call() {
                button.doClick();
                return null;
            }
        });
    }

    /** Opens the editor of the image, sets its text and saves. */
    static void saveTags(SingleImageData image, final String text) throws Exception {
        ImageUploader.editTags(Arrays.asList(image));
        // The first text field found is taken to be the editor's field.
        final JTextField field = find(JTextField.class, null);
        call(new Callable<Object>() {
            public Object call() {
                field.setText(text);
                return null;
            }
        });
        click("Сохранить");
    }

    static Callable<Boolean> tags(final SingleImageData image, final String names) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Expected names are given joined by a comma and a space, as in "кот, собака", or
                // as "" for no tags.
                return Utils.getTagNames(image.getTags()).equals(names);
            }
        };
    }

    /** Types into the editor's field and waits for the popup to offer the tag. */
    static JList suggest(final JTextField field, final String text) throws Exception {
        call(new Callable<Object>() {
            public Object call() {
                field.setText(text);
                return null;
            }
        });
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JList list = find(JList.class, null);
                // Done only when the popup's first entry is кот, the tag saved in t1.
                return list != null && list.getModel().getSize() > 0 && list.getModel().getElementAt(0).equals("кот");
            }
        });
        return find(JList.class, null);
    }

    @Test
    public void t1_editorWithSuggestions() throws Exception {
        saveTags(a, "кот, собака");
        until(tags(a, "кот, собака"));
        ImageUploader.editTags(Arrays.asList(b));
        final JTextField field = find(JTextField.class, null);
        // The editor for b opens with an empty field while a already has tags.
        assertEquals("", field.getText());
        suggest(field, "ко");
        call(new Callable<Object>() {
            public Object call() {
                // Enter while the popup shows completes "ко" to "кот".
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
                return null;
            }
        });
        assertEquals("кот", field.getText());
        final JList list = suggest(field, "собака, ко");
        call(new Callable<Object>() {
            public Object call() {
                // A press on the first row replaces only the last part, so "собака, ко" becomes
                // "собака, кот", and the popup closes.
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
                return null;
            }
        });
        assertEquals("собака, кот", field.getText());
        assertFalse(list.isShowing());
        call(new Callable<Object>() {
            public Object call() {
                field.setText("кот");
                return null;
            }
        });
        click("Сохранить");
        until(tags(b, "кот"));
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Tag buttons show how many images carry each tag: кот is on both, собака on a
                // only.
                return find(AbstractButton.class, "кот (2)") != null && find(AbstractButton.class, "собака (1)") != null;
            }
        });
        // Both images: the editor offers their shared tag, the addition reaches each, and each keeps its own.
        ImageUploader.editTags(Arrays.asList(a, b));
        // With both images open, the field shows only the tag they share.
        assertEquals("кот", find(JTextField.class, null).getText());
        find(JTextField.class, null).setText("кот, zoo");
        click("Сохранить");
        until(tags(a, "кот, собака, zoo"));
        until(tags(b, "кот, zoo"));
    }

    @Test
    public void t2_filterAllAny() throws Exception {
        // Selects both tag buttons as the filter.
        click("кот (2)");
        click("собака (1)");
        final JComboBox logic = find(SettingsDialog.getInstance(), WebComboBox.class, null);
        for (final TagsFilterLogic l : TagsFilterLogic.values()) {
            // Only a has both selected tags, so the and logic shows 1 tile and any other logic
            // shows 2.
            assertEquals(l == TagsFilterLogic.and ? 1 : 2, (int) call(new Callable<Integer>() {
                public Integer call() {
                    // The dialog is shown around the change so the combo box takes the new value;
                    // the tiles are counted on the event thread after it closes.
                    SettingsDialog.getInstance().showDialog(ImageUploader.getUploaderFrame());
                    logic.setSelectedItem(l);
                    SettingsDialog.getInstance().hideDialog();
                    return shown(ImageUploader.getUploaderFrame());
                }
            }));
        }
        // The selected tags are also written to the data file named after the account's ruid.
        java.io.File saved = new java.io.File(Utils.getSettingsDir(), SettingsDialog.getInstance().getApplicationSettings().getRuid() + ".xml");
        assertEquals(2, ((ImagesData) Utils.getXStream().fromXML(saved)).getSelectedTags().size());
    }

    /** The image tiles shown under root. */
    static int shown(Container root) {
        int n = 0;
        for (Component c : root.getComponents()) {
            // Counts visible SingleImagePanels and does not look inside them.
            n += c instanceof SingleImagePanel ? (c.isVisible() ? 1 : 0) : c instanceof Container ? shown((Container) c) : 0;
        }
        return n;
    }

    @Test
    public void t3_deleteTag() throws Exception {
        // a's tags are кот, собака, zoo at this point, so index 1 is собака.
        Tag dog = a.getTags().get(1);
        // The tag's delete button is the first component beside its label button.
        final AbstractButton delete = (AbstractButton) find(AbstractButton.class, "собака (1)").getParent().getComponent(0);
        call(new Callable<Object>() {
            public Object call() {
                ImageUploader.hideAllInnerDialogs();
                delete.doClick();
                return null;
            }
        });
        // Confirms the deletion.
        click("Да");
        until(tags(a, "кот, zoo"));
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return find(AbstractButton.class, "собака") == null;
            }
        });
        // The deleted tag is also dropped from the selected filter tags.
        assertFalse(DataManager.getImagesData().getSelectedTags().contains(dog.getId()));
    }

    @Test
    public void t4_emptyTextSavesNoTags() throws Exception {
        // Saving an empty field must leave a with no tags.
        saveTags(a, "");
        until(tags(a, ""));
    }
}

/*
 * Builds the application's settings dialog as one shared instance. When that instance is created,
 * settings.xml in the settings directory is read into an ApplicationSettings object, and each
 * tab's controls are filled from it. The public accessors then read the live control state rather
 * than the stored object. When the dialog leaves its window hierarchy, saveSettings copies every
 * control back into the object, trims old upload history, writes the XML and notifies the
 * registered SettingsListeners. Five of the seven tabs stay disabled until ImageUploader reports a
 * login. Passwords are stored as int arrays made by XOR against a fixed key string.
 */
package com.evnedor.settings;

import com.alee.extended.panel.GroupPanel;
import com.alee.laf.button.WebButtonUI;
import com.alee.laf.checkbox.WebCheckBoxUI;
import com.alee.laf.combobox.WebComboBox;
import com.alee.laf.combobox.WebComboBoxCellRenderer;
import com.alee.laf.combobox.WebComboBoxUI;
import com.alee.laf.separator.WebSeparator;
import com.alee.laf.slider.WebSliderUI;
import com.alee.laf.tabbedpane.WebTabbedPaneUI;
import com.alee.laf.text.WebPasswordFieldUI;
import com.alee.laf.text.WebTextFieldUI;
import com.evnedor.AuthorizationListener;
import com.evnedor.ImageUploader;
import com.evnedor.tooltip.TooltipManager;
import com.evnedor.tooltip.TooltipWay;
import com.evnedor.ui.HotkeyField;
import com.evnedor.ui.InnerDialog;
import com.evnedor.ui.VerticalFlowLayout;
import com.evnedor.utils.HotkeyUtils;
import com.evnedor.utils.Utils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Singleton dialog whose controls are static fields filled in by the private constructor, so the
 * accessors below only work once getInstance has built the dialog.
 */
public class SettingsDialog extends InnerDialog
{
	/**
	 * Name of the XML file inside Utils.getSettingsDir() that loadSettings reads and saveSettings
	 * writes.
	 */
	private static final String SETTINGS_FILE = "settings.xml";
	/**
	 * Listeners shared across the class; fireSettingsChanged calls them in the order they were
	 * added, and adding the same listener twice makes it fire twice.
	 */
	private static List<SettingsListener> settingsListeners = new ArrayList<SettingsListener>();
	/**
	 * Set by the first getInstance call and never reset afterwards.
	 */
	private static SettingsDialog instance = null;
	/**
	 * This field initializer runs after the super constructor and before the rest of the
	 * constructor body, so every create*Panel method can already read stored values from it.
	 */
	private ApplicationSettings applicationSettings = loadSettings();
	//controls
	private static JCheckBox animate;
	private static JCheckBox alwaysOnTop;
	private static JCheckBox hideOnStart;
	private static JCheckBox hideToTrayOnMinimize;
	private static JCheckBox hideToTrayOnClose;
	/**
	 * Unlike the other controls this combo box is an instance field, but it is read the same way,
	 * through getTagsFilterLogic.
	 */
	private WebComboBox tagsFilterLogic;
	private static JButton resetConfirmations;
	private static JCheckBox searchFoldersRecursively;
	private static JCheckBox activateDropbox;
	private static JCheckBox closeDropboxOnFirstImages;
	private static JCheckBox openDropboxOnTrayClick;
	private static JCheckBox useOpenHideHotkey;
	private static HotkeyField openHideHotkey;
	private static JCheckBox useDropboxHotkey;
	private static HotkeyField dropboxHotkey;
	private static JCheckBox usePasteHotkey;
	private static HotkeyField pasteHotkey;
	private static JCheckBox useScreenshotHotkey;
	private static HotkeyField screenshotHotkey;
	private static JCheckBox usePartScreenshotHotkey;
	private static HotkeyField partScreenshotHotkey;
	private static JCheckBox autoUploadAddedImages;
	private static JCheckBox autoDeleteLocalImages;
	private static JCheckBox addWatermark;
	private static JCheckBox convertToJpeg;
	private static JSlider jpegQuality;
	private static JCheckBox changeSize;
	private static JSlider newSize;
	private static JCheckBox proxy;
	private static JTextField hostField;
	private static JTextField portField;
	private static JTextField nonProxyHostsField;
	private static JCheckBox authRequired;
	private static JTextField loginField;
	private static JPasswordField passwordField;
	private static JCheckBox copySelectedCodesToClipboard;
	private static JCheckBox copyUploadedImagesCodesToClipboard;
	private static JComboBox uploadCopyCodeType;
	private static JCheckBox copyOnPreviewDoubleClickToClipboard;
	private static JComboBox doubleClickCopyCodeType;
	private static JComboBox sharedCodeType;
	private static JCheckBox showToolsFrame;
	private static JCheckBox showZoomFrame;

	/**
	 * Lazily creates the dialog on the first call, which also loads settings from disk and builds
	 * all tabs; every later call returns that same object.
	 */
	public static SettingsDialog getInstance()
	{
		if (instance == null)
		{
			instance = new SettingsDialog();
		}
		return instance;
	}

	/**
	 * Builds the seven tabs in a fixed order, so tab indices 0 to 6 are general, hotkeys,
	 * clipboard, images, connection, drag and drop, and screenshots. It then wires login state and
	 * dialog visibility to tab enabling, saving and listener notification.
	 */
	private SettingsDialog()
	{
		// The two flags go to InnerDialog unchanged; their meaning lives in that class.
		super(true, true);
		setLayout(new BorderLayout(0, 0));

		final JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setUI(new WebTabbedPaneUI());
		tabbedPane.setOpaque(false);
		add(tabbedPane, BorderLayout.CENTER);
		// Tab order matters: the setEnabledAt calls below and in the authorization listener refer
		// to tabs only by index.
		tabbedPane.addTab("Общие", new ImageIcon(ImageUploader.class.getResource("icons/settings/general_settings.png")), createGeneralSettingsPanel());
		{
			tabbedPane.addTab("Горячие клавиши", new ImageIcon(ImageUploader.class.getResource("icons/settings/hotkey_settings.png")), createHotkeySettingsPanel());
		}

		tabbedPane.addTab("Копирование кодов", new ImageIcon(ImageUploader.class.getResource("icons/settings/clipboard_settings.png")), createClipboardSettingsPanel());
		tabbedPane.addTab("Загружаемые картинки", new ImageIcon(ImageUploader.class.getResource("icons/settings/image_settings.png")), createImageSettingsPanel());
		tabbedPane.addTab("Соединение", new ImageIcon(ImageUploader.class.getResource("icons/settings/connection_settings.png")), createConnectionSettingsPanel());
		{
			tabbedPane.addTab("Drag and Drop", new ImageIcon(ImageUploader.class.getResource("icons/settings/dnd_settings.png")), createDndSettingsPanel());
		}

		tabbedPane.addTab("Скриншоттер", new ImageIcon(ImageUploader.class.getResource("icons/settings/printscreen_settings.png")), createPrintscreenSettings());

		// Only general (0) and connection (4) stay usable before login; hotkeys, clipboard,
		// images, drag and drop and screenshots (1, 2, 3, 5, 6) start disabled.
		tabbedPane.setEnabledAt(1, false);
		tabbedPane.setEnabledAt(2, false);
		tabbedPane.setEnabledAt(3, false);
		tabbedPane.setEnabledAt(5, false);
		tabbedPane.setEnabledAt(6, false);

		// Re-enables the five login-dependent tabs on authorization and disables them again on
		// logout, using the same indices as the initial disabling above.
		ImageUploader.addAuthorizationListener(new AuthorizationListener()
		{
			public void authorized()
			{
				setTabsEnabled(true);
			}

			public void loggedOut()
			{
				setTabsEnabled(false);
			}

			// Any change to the tab order must be mirrored here and in the initial setEnabledAt
			// calls, or the wrong tabs would be toggled.
			public void setTabsEnabled(boolean enabled)
			{
				{
					tabbedPane.setEnabledAt(1, enabled);
				}
				tabbedPane.setEnabledAt(2, enabled);
				tabbedPane.setEnabledAt(3, enabled);

				{
					tabbedPane.setEnabledAt(5, enabled);
					tabbedPane.setEnabledAt(6, enabled);
				}
			}
		});


		// Uses the dialog being added to or removed from a component hierarchy as its open and
		// close events, since InnerDialog is a component rather than a window.
		addAncestorListener(new AncestorListener()
		{
			// While the dialog is shown and the user is logged in, the global hotkeys are switched
			// off through HotkeyUtils.
			public void ancestorAdded(AncestorEvent event)
			{
				if (ImageUploader.isLoggedIn())
				{
					HotkeyUtils.disableHotkeys();
				}
			}

			// Order on close: the control state is saved first, then hotkeys are switched back on
			// if logged in, then listeners are told. This way any listener reading
			// getApplicationSettings sees the values just written.
			public void ancestorRemoved(AncestorEvent event)
			{
				saveSettings();
				if (ImageUploader.isLoggedIn())
				{
					HotkeyUtils.enableHotkeys();
				}
				fireSettingsChanged();
			}

			public void ancestorMoved(AncestorEvent event)
			{

			}
		});
	}

	/**
	 * Screenshot tab: two checkboxes whose state is read back by shouldShowTools and
	 * shouldShowZoom and can be set from outside through the matching setters.
	 */
	private Component createPrintscreenSettings()
	{
		JPanel printscreenSettings = new JPanel();
		printscreenSettings.setOpaque(false);
		printscreenSettings.setLayout(new VerticalFlowLayout(VerticalFlowLayout.TOP, 0, 6, true, false));
		printscreenSettings.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));

		showToolsFrame = new JCheckBox("Отображать панель инструментов");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), showToolsFrame, "Показывать панель инструментов при снимке части экрана", TooltipWay.down);
		showToolsFrame.setUI(new WebCheckBoxUI());
		showToolsFrame.setOpaque(false);
		showToolsFrame.setSelected(applicationSettings.shouldShowTools());
		printscreenSettings.add(showToolsFrame);

		showZoomFrame = new JCheckBox("Отображать лупу");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), showZoomFrame, "Показывать вспомогательную лупу при снимке части экрана", TooltipWay.down);
		showZoomFrame.setUI(new WebCheckBoxUI());
		showZoomFrame.setOpaque(false);
		showZoomFrame.setSelected(applicationSettings.shouldShowZoom());
		printscreenSettings.add(showZoomFrame);
		printscreenSettings.add(new WebSeparator(SwingConstants.HORIZONTAL));

		return printscreenSettings;
	}

	/**
	 * Clipboard tab: each copy checkbox enables or disables the code-type selector grouped with
	 * it, and a third selector picks the code type used for social sharing.
	 */
	private Component createClipboardSettingsPanel()
	{
		JPanel clipboardSettings = new JPanel();
		clipboardSettings.setOpaque(false);
		clipboardSettings.setLayout(new VerticalFlowLayout(VerticalFlowLayout.TOP, 0, 6, true, false));
		clipboardSettings.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));

		copySelectedCodesToClipboard = new JCheckBox("Сразу копировать выделяемые коды");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), copySelectedCodesToClipboard, "<html>Копировать выделяемые в текстовых полях коды<br>в системный буфер обмена</html>", TooltipWay.down);
		copySelectedCodesToClipboard.setUI(new WebCheckBoxUI());
		copySelectedCodesToClipboard.setOpaque(false);
		copySelectedCodesToClipboard.setSelected(applicationSettings.shouldCopySelectedCodes());
		clipboardSettings.add(copySelectedCodesToClipboard);
		clipboardSettings.add(new WebSeparator(SwingConstants.HORIZONTAL));

		copyUploadedImagesCodesToClipboard = new JCheckBox("Копировать коды загружаемых картинок");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), copyUploadedImagesCodesToClipboard, "<html>Копировать коды загружаемых картинок<br>в системный буфер обмена</html>", TooltipWay.down);
		copyUploadedImagesCodesToClipboard.setUI(new WebCheckBoxUI());
		copyUploadedImagesCodesToClipboard.setOpaque(false);
		copyUploadedImagesCodesToClipboard.setFont(copyUploadedImagesCodesToClipboard.getFont().deriveFont(Font.BOLD));
		copyUploadedImagesCodesToClipboard.setSelected(applicationSettings.shouldCopyUploadedImageCodes());
		clipboardSettings.add(copyUploadedImagesCodesToClipboard);

		// Offers every CodeType, and the selected item is returned directly by
		// getUploadedImagesCopyCodeType.
		uploadCopyCodeType = new JComboBox(CodeType.values());
		uploadCopyCodeType.setUI(new WebComboBoxUI());
		uploadCopyCodeType.putClientProperty(GroupPanel.FILL_CELL, true);
		// Custom renderer that shows each CodeType's display name and icon instead of its
		// toString.
		uploadCopyCodeType.setRenderer(new WebComboBoxCellRenderer()
		{
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// A null value, such as when nothing is selected, is rendered with empty text.
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value != null ? CodeType.getName((CodeType) value) : "", index, isSelected, cellHasFocus);
				label.setIcon(CodeType.getIcon((CodeType) value));
				// Mirrors the combo box's own enabled state so the shown value greys out when the
				// whole group panel is disabled.
				label.setEnabled(uploadCopyCodeType.isEnabled());
				return label;
			}
		});
		// Restores the stored choice; the same pattern is used for the other two code-type combo
		// boxes.
		uploadCopyCodeType.setSelectedItem(applicationSettings.getUploadedImageCodesType());

		// The label and combo box are grouped so that setEnabledRecursively can switch both at
		// once; the 4 is passed to GroupPanel as its gap.
		final GroupPanel uploadCopyPanel = new GroupPanel(4, new JLabel("Тип копируемого кода:"), uploadCopyCodeType);
		clipboardSettings.add(uploadCopyPanel);
		// Sets the initial enabled state explicitly, because the item listener below only reacts
		// to later changes of the checkbox.
		Utils.setEnabledRecursively(uploadCopyPanel, copyUploadedImagesCodesToClipboard.isSelected());

		// Keeps the code-type group enabled only while copying of uploaded image codes is checked.
		copyUploadedImagesCodesToClipboard.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				Utils.setEnabledRecursively(uploadCopyPanel, copyUploadedImagesCodesToClipboard.isSelected());
			}
		});

		clipboardSettings.add(new WebSeparator(SwingConstants.HORIZONTAL));

		copyOnPreviewDoubleClickToClipboard = new JCheckBox("Копировать код по клику на картинке");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), copyOnPreviewDoubleClickToClipboard, "<html>Копировать код по двойному клику/нажатию средней кнопки мыши<br>на картинке в системный буфер обмена</html>", TooltipWay.down);
		copyOnPreviewDoubleClickToClipboard.setUI(new WebCheckBoxUI());
		copyOnPreviewDoubleClickToClipboard.setOpaque(false);
		copyOnPreviewDoubleClickToClipboard.setFont(copyOnPreviewDoubleClickToClipboard.getFont().deriveFont(Font.BOLD));
		copyOnPreviewDoubleClickToClipboard.setSelected(applicationSettings.shouldCopyCodeOnPreviewDoubleClick());
		clipboardSettings.add(copyOnPreviewDoubleClickToClipboard);

		doubleClickCopyCodeType = new JComboBox(CodeType.values());
		doubleClickCopyCodeType.setUI(new WebComboBoxUI());
		doubleClickCopyCodeType.putClientProperty(GroupPanel.FILL_CELL, true);
		doubleClickCopyCodeType.setRenderer(new WebComboBoxCellRenderer()
		{
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value != null ? CodeType.getName((CodeType) value) : "", index, isSelected, cellHasFocus);
				label.setIcon(CodeType.getIcon((CodeType) value));
				label.setEnabled(doubleClickCopyCodeType.isEnabled());
				return label;
			}
		});
		doubleClickCopyCodeType.setSelectedItem(applicationSettings.getDoubleClickCopyCodeType());

		final GroupPanel doubleClickCopyPanel = new GroupPanel(4, new JLabel("Тип копируемого кода:"), doubleClickCopyCodeType);
		clipboardSettings.add(doubleClickCopyPanel);
		// As with the upload group, the starting state must be applied by hand, because the
		// listener below fires only on changes.
		Utils.setEnabledRecursively(doubleClickCopyPanel, copyOnPreviewDoubleClickToClipboard.isSelected());

		copyOnPreviewDoubleClickToClipboard.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				Utils.setEnabledRecursively(doubleClickCopyPanel, copyOnPreviewDoubleClickToClipboard.isSelected());
			}
		});

		clipboardSettings.add(new WebSeparator(SwingConstants.HORIZONTAL));

		JLabel sharedCodeTypeLabel = new JLabel("Размещаемая на социальных ресурсах ссылка");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), sharedCodeTypeLabel, "<html>Ссылка размещаемая на таких социальных ресурсах<br>как Twitter, ВКонтакте и Facebook</html>", TooltipWay.down);
		sharedCodeTypeLabel.setOpaque(false);
		sharedCodeTypeLabel.setFont(sharedCodeTypeLabel.getFont().deriveFont(Font.BOLD));
		clipboardSettings.add(sharedCodeTypeLabel);

		// Sharing offers only these two code types, not the full CodeType list.
		List<CodeType> shareCodes = new ArrayList<CodeType>();
		shareCodes.add(CodeType.shortLink);
		shareCodes.add(CodeType.pagePreview);

		// The values are passed as an Object array, so getSharedCodeType casts the selected item
		// back to CodeType.
		sharedCodeType = new JComboBox(shareCodes.toArray());
		sharedCodeType.setUI(new WebComboBoxUI());
		sharedCodeType.putClientProperty(GroupPanel.FILL_CELL, true);
		sharedCodeType.setRenderer(new WebComboBoxCellRenderer()
		{
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value != null ? CodeType.getName((CodeType) value) : "", index, isSelected, cellHasFocus);
				label.setIcon(CodeType.getIcon((CodeType) value));
				label.setEnabled(sharedCodeType.isEnabled());
				return label;
			}
		});
		// For a non-editable JComboBox, a stored value that is not one of the two offered types
		// leaves the current selection unchanged, which here is the first item.
		sharedCodeType.setSelectedItem(applicationSettings.getSharedCodeType());

		// Unlike the two groups above, this group has no checkbox and is never disabled.
		final GroupPanel sharedPanel = new GroupPanel(4, new JLabel("Тип копируемого кода:"), sharedCodeType);
		clipboardSettings.add(sharedPanel);

		clipboardSettings.add(new WebSeparator(SwingConstants.HORIZONTAL));

		return clipboardSettings;
	}

	/**
	 * Hotkeys tab: five rows, each pairing a use checkbox with a HotkeyField. Toggling a checkbox
	 * enables or disables its field and asks HotkeyUtils to refresh the active hotkeys.
	 */
	private JPanel createHotkeySettingsPanel()
	{
		JPanel hotkeySettings = new JPanel();
		hotkeySettings.setOpaque(false);
		// Two columns (checkbox label, then a field that fills the rest) and eight rows: two
		// hotkey rows, a separator, three hotkey rows, a separator and a warning label.
		TableLayout hotkeyLayout = new TableLayout(new double[][]{{TableLayout.PREFERRED, TableLayout.FILL},
			{TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED}});
		hotkeyLayout.setVGap(5);
		hotkeyLayout.setHGap(5);
		hotkeySettings.setLayout(hotkeyLayout);
		hotkeySettings.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		useOpenHideHotkey = new JCheckBox("Показ/скрытие приложения:");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), useOpenHideHotkey, "<html>Открывать и закрывать окно приложения<br>по указанной горячей клавише</html>", TooltipWay.down);
		useOpenHideHotkey.setUI(new WebCheckBoxUI());
		useOpenHideHotkey.setOpaque(false);
		useOpenHideHotkey.setSelected(applicationSettings.shouldUseOpenHideHotkey());
		// The field's enabled state is updated before HotkeyUtils.updateBaseHotkeys runs, so the
		// refresh sees the new checkbox state; the other four hotkey rows follow the same order.
		useOpenHideHotkey.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				openHideHotkey.setEnabled(useOpenHideHotkey.isSelected());
				HotkeyUtils.updateBaseHotkeys();
			}
		});
		// TableLayout constraints are "column,row"; the four-part form used for separators and the
		// warning spans from the first cell to the last, e.g. "0,2,1,2" covers both columns of row
		// 2.
		hotkeySettings.add(useOpenHideHotkey, "0,0");
		openHideHotkey = new HotkeyField();
		// Enabled state is set from the restored checkbox before the stored hotkey is loaded into
		// the field.
		openHideHotkey.setEnabled(useOpenHideHotkey.isSelected());
		openHideHotkey.setHotkeyData(applicationSettings.getOpenHideHotkey());
		hotkeySettings.add(openHideHotkey, "1,0");

		useDropboxHotkey = new JCheckBox("Показ/скрытие dropbox:");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), useDropboxHotkey, "<html>Открывать и закрывать dropbox окно<br>по указанной горячей клавише</html>", TooltipWay.down);
		useDropboxHotkey.setUI(new WebCheckBoxUI());
		useDropboxHotkey.setOpaque(false);
		useDropboxHotkey.setSelected(applicationSettings.shouldUseDropboxHotkey());
		useDropboxHotkey.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				dropboxHotkey.setEnabled(useDropboxHotkey.isSelected());
				HotkeyUtils.updateBaseHotkeys();
			}
		});
		hotkeySettings.add(useDropboxHotkey, "0,1");
		dropboxHotkey = new HotkeyField();
		dropboxHotkey.setEnabled(useDropboxHotkey.isSelected());
		dropboxHotkey.setHotkeyData(applicationSettings.getDropboxHotkey());
		hotkeySettings.add(dropboxHotkey, "1,1");

		hotkeySettings.add(new WebSeparator(SwingConstants.HORIZONTAL), "0,2,1,2");

		usePasteHotkey = new JCheckBox("Вставка вне приложения:");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), usePasteHotkey, "<html>Производить вставку картинок<br>по указанной горячей клавише</html>", TooltipWay.down);
		usePasteHotkey.setUI(new WebCheckBoxUI());
		usePasteHotkey.setOpaque(false);
		usePasteHotkey.setSelected(applicationSettings.shouldUsePasteHotkey());
		usePasteHotkey.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				pasteHotkey.setEnabled(usePasteHotkey.isSelected());
				HotkeyUtils.updateBaseHotkeys();
			}
		});
		hotkeySettings.add(usePasteHotkey, "0,3");
		pasteHotkey = new HotkeyField();
		pasteHotkey.setEnabled(usePasteHotkey.isSelected());
		pasteHotkey.setHotkeyData(applicationSettings.getPasteHotkey());
		hotkeySettings.add(pasteHotkey, "1,3");

		useScreenshotHotkey = new JCheckBox("Cнимок экрана:");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), useScreenshotHotkey, "<html>Делать полный снимок экрана<br>по указанной горячей клавише</html>", TooltipWay.down);
		useScreenshotHotkey.setUI(new WebCheckBoxUI());
		useScreenshotHotkey.setOpaque(false);
		useScreenshotHotkey.setSelected(applicationSettings.shouldUseScreenshotHotkey());
		useScreenshotHotkey.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				screenshotHotkey.setEnabled(useScreenshotHotkey.isSelected());
				HotkeyUtils.updateBaseHotkeys();
			}
		});
		hotkeySettings.add(useScreenshotHotkey, "0,4");
		screenshotHotkey = new HotkeyField();
		screenshotHotkey.setEnabled(useScreenshotHotkey.isSelected());
		screenshotHotkey.setHotkeyData(applicationSettings.getScreenshotHotkey());
		hotkeySettings.add(screenshotHotkey, "1,4");

		usePartScreenshotHotkey = new JCheckBox("Снимок части экрана(ов):");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), usePartScreenshotHotkey, "<html>Делать снимок части экрана(ов)<br>по указанной горячей клавише</html>", TooltipWay.down);
		usePartScreenshotHotkey.setUI(new WebCheckBoxUI());
		usePartScreenshotHotkey.setOpaque(false);
		usePartScreenshotHotkey.setSelected(applicationSettings.shouldUsePartScreenshotHotkey());
		usePartScreenshotHotkey.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				partScreenshotHotkey.setEnabled(usePartScreenshotHotkey.isSelected());
				HotkeyUtils.updateBaseHotkeys();
			}
		});
		hotkeySettings.add(usePartScreenshotHotkey, "0,5");
		partScreenshotHotkey = new HotkeyField();
		partScreenshotHotkey.setEnabled(usePartScreenshotHotkey.isSelected());
		partScreenshotHotkey.setHotkeyData(applicationSettings.getPartScreenshotHotkey());
		hotkeySettings.add(partScreenshotHotkey, "1,5");

		hotkeySettings.add(new WebSeparator(SwingConstants.HORIZONTAL), "0,6,1,6");

		// Placed in the last row and spanning both columns, below the second separator.
		hotkeySettings.add(new JLabel("Эти горячие клавиши будут недоступны другим приложениям", new ImageIcon(ImageUploader.class.getResource("icons/settings/warn.png")), JLabel.LEFT), "0,7,1,7");

		return hotkeySettings;
	}

	/**
	 * Drag and drop tab: a recursive folder search option, plus dropbox options whose two
	 * sub-options are only enabled while dropbox is activated.
	 */
	private JPanel createDndSettingsPanel()
	{
		JPanel dndSettings = new JPanel();
		dndSettings.setOpaque(false);
		dndSettings.setLayout(new VerticalFlowLayout(VerticalFlowLayout.TOP, 0, 6, true, false));
		dndSettings.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		searchFoldersRecursively = new JCheckBox("Искать картинки в добавляемых папках рекурсивно");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), searchFoldersRecursively, "<html>При перетаскивании папки с картинками в приложение<br>поиск картинок будет осуществлен также и в подпапках</html>", TooltipWay.down);
		searchFoldersRecursively.setUI(new WebCheckBoxUI());
		searchFoldersRecursively.setOpaque(false);
		searchFoldersRecursively.setSelected(applicationSettings.shouldSearchFoldersRecursively());
		dndSettings.add(searchFoldersRecursively);

		dndSettings.add(new WebSeparator(SwingConstants.HORIZONTAL));

		activateDropbox = new JCheckBox("Включить функциональность dropbox");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), activateDropbox, "Включить возможность открытия специального Dropbox окна", TooltipWay.down);
		activateDropbox.setUI(new WebCheckBoxUI());
		activateDropbox.setOpaque(false);
		activateDropbox.setSelected(applicationSettings.shouldActivateDropbox());
		dndSettings.add(activateDropbox);

		closeDropboxOnFirstImages = new JCheckBox("Закрывать дропбокс при вставке первых картинок");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), closeDropboxOnFirstImages, "<html>Закрывать Dropbox при первом же удачном<br>добавлении картинок в приложение</html>", TooltipWay.down);
		closeDropboxOnFirstImages.setUI(new WebCheckBoxUI());
		closeDropboxOnFirstImages.setOpaque(false);
		// Initial enabled state comes from the restored activateDropbox value; a sub-option can
		// stay selected while disabled, and its getter still returns that selection.
		closeDropboxOnFirstImages.setEnabled(activateDropbox.isSelected());
		closeDropboxOnFirstImages.setSelected(applicationSettings.shouldCloseDropboxOnFirstImages());
		dndSettings.add(closeDropboxOnFirstImages);

		openDropboxOnTrayClick = new JCheckBox("Открывать дропбокс при клике по иконке в трее");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), openDropboxOnTrayClick, "<html>Открывать Dropbox окно при единичном<br>клике по иконке приложения в трее</html>", TooltipWay.down);
		openDropboxOnTrayClick.setUI(new WebCheckBoxUI());
		openDropboxOnTrayClick.setOpaque(false);
		openDropboxOnTrayClick.setEnabled(activateDropbox.isSelected());
		openDropboxOnTrayClick.setSelected(applicationSettings.shouldOpenDropboxOnTrayClick());
		dndSettings.add(openDropboxOnTrayClick);

		// Keeps both dependent checkboxes in step with activateDropbox after the initial setup
		// above.
		activateDropbox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				closeDropboxOnFirstImages.setEnabled(activateDropbox.isSelected());
				openDropboxOnTrayClick.setEnabled(activateDropbox.isSelected());
			}
		});

		dndSettings.add(new WebSeparator(SwingConstants.HORIZONTAL));
		return dndSettings;
	}

	/**
	 * Images tab: upload and deletion options, a watermark option, and two checkbox-plus-slider
	 * groups for JPEG quality and resize size. Each slider has a live value label.
	 */
	private JPanel createImageSettingsPanel()
	{
		JPanel imageSettings = new JPanel();
		imageSettings.setOpaque(false);

		// Three columns (right-aligned label, slider that fills, value label) and eleven rows;
		// checkboxes and separators span all three columns through "0,r,2,r".
		TableLayout mgr = new TableLayout(new double[][]{{TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED},
			{TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
				TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED}});
		mgr.setVGap(4);
		mgr.setHGap(4);
		imageSettings.setLayout(mgr);
		imageSettings.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		autoUploadAddedImages = new JCheckBox("Автоматически загружать добавляемые картинки");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), autoUploadAddedImages, "<html>Всегда загружать добавляемые картинки без запроса<br>и подтверждения от пользователя</html>", TooltipWay.down);
		autoUploadAddedImages.setUI(new WebCheckBoxUI());
		autoUploadAddedImages.setOpaque(false);
		autoUploadAddedImages.setSelected(applicationSettings.shouldAutoUploadImages());
		imageSettings.add(autoUploadAddedImages, "0,0,2,0");

		autoDeleteLocalImages = new JCheckBox("Автоматически удалять локальные картинки");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), autoDeleteLocalImages, "<html>Всегда удалять локальные версии загруженных картинок<br>при их удалении с хостинга</html>", TooltipWay.down);
		autoDeleteLocalImages.setUI(new WebCheckBoxUI());
		autoDeleteLocalImages.setOpaque(false);
		autoDeleteLocalImages.setSelected(applicationSettings.shouldAutoDeleteImages());
		imageSettings.add(autoDeleteLocalImages, "0,1,2,1");

		imageSettings.add(new WebSeparator(SwingConstants.HORIZONTAL), "0,2,2,2");

		addWatermark = new JCheckBox("Добавлять полосу информации на превью");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), addWatermark, "<html>Добавлять полосу с информацией о картинке<br>на её превью при загрузке на хостинг</html>", TooltipWay.down);
		addWatermark.setUI(new WebCheckBoxUI());
		addWatermark.setOpaque(false);
		addWatermark.setSelected(applicationSettings.shouldAddWatermark());
		imageSettings.add(addWatermark, "0,3,2,3");

		imageSettings.add(new WebSeparator(SwingConstants.HORIZONTAL), "0,4,2,4");

		convertToJpeg = new JCheckBox("Оптимизировать картинку в JPG");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), convertToJpeg, "<html>Изменять формат картинки на JPG<br>при загрузке на хостинг</html>", TooltipWay.down);
		convertToJpeg.setUI(new WebCheckBoxUI());
		convertToJpeg.setOpaque(false);
		convertToJpeg.setSelected(applicationSettings.shouldConvertToJpeg());
		imageSettings.add(convertToJpeg, "0,5,2,5");

		final JLabel qualityLabel = new JLabel("Качество картинки:", JLabel.RIGHT);
		qualityLabel.setOpaque(false);
		qualityLabel.setEnabled(convertToJpeg.isSelected());
		imageSettings.add(qualityLabel, "0,6");

		// Range 10 to 100. If the stored quality is outside that range, the JSlider constructor
		// throws IllegalArgumentException and the panel is not built.
		jpegQuality = new JSlider(10, 100, applicationSettings.getJpegQuality());
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), jpegQuality, "Качество получаемой JPG картинки", TooltipWay.down);
		jpegQuality.setUI(createSliderUI(jpegQuality));
		jpegQuality.setOpaque(false);
		jpegQuality.setEnabled(convertToJpeg.isSelected());
		// With minor ticks every 10 and snapping on, a released thumb settles on 10, 20 … 100;
		// ticks are not painted.
		jpegQuality.setSnapToTicks(true);
		jpegQuality.setMinorTickSpacing(10);
		jpegQuality.setPaintTicks(false);
		jpegQuality.setPaintLabels(false);
		imageSettings.add(jpegQuality, "1,6");
		// The label text is the slider value with a percent sign, e.g. 80 gives "80%", and the
		// change listener below keeps it current while dragging.
		final JLabel newQualityLabel = new JLabel(jpegQuality.getValue() + "%");
		newQualityLabel.setOpaque(false);
		newQualityLabel.setEnabled(convertToJpeg.isSelected());
		imageSettings.add(newQualityLabel, "2,6");
		jpegQuality.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				newQualityLabel.setText(jpegQuality.getValue() + "%");
			}
		});
		// Label, slider and value label are enabled together only while JPEG conversion is
		// checked.
		convertToJpeg.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				qualityLabel.setEnabled(convertToJpeg.isSelected());
				jpegQuality.setEnabled(convertToJpeg.isSelected());
				newQualityLabel.setEnabled(convertToJpeg.isSelected());
			}
		});

		imageSettings.add(new WebSeparator(SwingConstants.HORIZONTAL), "0,7,2,7");

		changeSize = new JCheckBox("Изменять размер картинки");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), changeSize, "<html>Изменять размер картинки<br>при загрузке на хостинг</html>", TooltipWay.down);
		changeSize.setUI(new WebCheckBoxUI());
		changeSize.setOpaque(false);
		changeSize.setSelected(applicationSettings.shouldResizeImage());
		imageSettings.add(changeSize, "0,8,2,8");

		final JLabel sizeLabel = new JLabel("Новый размер:", JLabel.RIGHT);
		sizeLabel.setOpaque(false);
		sizeLabel.setEnabled(changeSize.isSelected());
		imageSettings.add(sizeLabel, "0,9");

		// Range 150 to 800 pixels; as with quality, a stored size outside this range makes the
		// constructor throw. Snapping to ticks every 10 from 150 gives positions 150, 160 … 800.
		newSize = new JSlider(150, 800, applicationSettings.getNewImageSize());
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), newSize, "Новый размер картинки картинки", TooltipWay.down);
		newSize.setUI(createSliderUI(newSize));
		newSize.setOpaque(false);
		newSize.setEnabled(changeSize.isSelected());
		newSize.setSnapToTicks(true);
		newSize.setMinorTickSpacing(10);
		newSize.setPaintTicks(false);
		newSize.setPaintLabels(false);
		imageSettings.add(newSize, "1,9");
		final JLabel newSizeLabel = new JLabel(newSize.getValue() + " px");
		newSizeLabel.setOpaque(false);
		newSizeLabel.setEnabled(changeSize.isSelected());
		imageSettings.add(newSizeLabel, "2,9");
		newSize.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				newSizeLabel.setText(newSize.getValue() + " px");
			}
		});
		changeSize.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				sizeLabel.setEnabled(changeSize.isSelected());
				newSize.setEnabled(changeSize.isSelected());
				newSizeLabel.setEnabled(changeSize.isSelected());
			}
		});

		imageSettings.add(new WebSeparator(SwingConstants.HORIZONTAL), "0,10,2,10");

		return imageSettings;
	}

	/**
	 * Shared look for both image sliders: a flat 7-pixel thumb, a 7-pixel track with rounding 2,
	 * and no rounding on the progress part.
	 */
	private WebSliderUI createSliderUI(JSlider slider)
	{
		WebSliderUI ui = new WebSliderUI(slider);
		ui.setAngledThumb(false);
		ui.setThumbWidth(7);
		ui.setTrackHeight(7);
		ui.setTrackRound(2);
		ui.setProgressRound(0);
		return ui;
	}

	/**
	 * Connection tab: proxy host, port and exclusions, plus optional proxy authentication. Enabled
	 * states are chained so the login fields work only when both the proxy and authentication are
	 * checked.
	 */
	private JPanel createConnectionSettingsPanel()
	{
		JPanel proxyPanel = new JPanel();

		// Four columns (label, wide field, port label, port field) and eight rows; most fields
		// span columns 1 to 3.
		TableLayout proxyLayout = new TableLayout(new double[][]{{TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED},
			{TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
				TableLayout.PREFERRED}});
		proxyLayout.setHGap(5);
		proxyLayout.setVGap(5);
		proxyPanel.setLayout(proxyLayout);
		proxyPanel.setOpaque(false);
		proxyPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		proxy = new JCheckBox("Использовать прокси");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), proxy, "<html>Использовать прокси сервер при осуществлении<br>любых подключений к сети интернет</html>", TooltipWay.down);
		proxy.setUI(new WebCheckBoxUI());
		proxy.setSelected(applicationSettings.shouldUseProxy());
		proxy.setOpaque(false);
		proxyPanel.add(proxy, "1,0,3,0");

		final JLabel hostLabel = new JLabel("Адрес:");
		hostLabel.setHorizontalAlignment(JLabel.RIGHT);
		proxyPanel.add(hostLabel, "0,1");
		hostField = new JTextField();
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), hostField, "Адрес прокси сервера", TooltipWay.down);
		hostField.setUI(new WebTextFieldUI());
		hostField.setColumns(8);
		hostField.setText(applicationSettings.getProxyHost());
		proxyPanel.add(hostField, "1,1");
		final JLabel portLabel = new JLabel("Порт:");
		proxyPanel.add(portLabel, "2,1");
		portField = new JTextField();
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), portField, "Порт прокси сервера", TooltipWay.down);
		portField.setUI(new WebTextFieldUI());
		portField.setColumns(4);
		// The port int is turned into text; getProxyPort parses it back when saving.
		portField.setText("" + applicationSettings.getProxyPort());
		proxyPanel.add(portField, "3,1");

		final JLabel nonProxyHostsLabel = new JLabel("Исключения:");
		nonProxyHostsLabel.setHorizontalAlignment(JLabel.RIGHT);
		proxyPanel.add(nonProxyHostsLabel, "0,2");
		nonProxyHostsField = new JTextField();
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), nonProxyHostsField, "Адреса для которых не будет использоваться прокси", TooltipWay.down);
		nonProxyHostsField.setUI(new WebTextFieldUI());
		nonProxyHostsField.setColumns(1);
		nonProxyHostsField.setText(applicationSettings.getNonProxyHosts());
		proxyPanel.add(nonProxyHostsField, "1,2,3,2");

		proxyPanel.add(new WebSeparator(SwingConstants.HORIZONTAL), "0,3,3,3");

		authRequired = new JCheckBox("Авторизация");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), authRequired, "Необходима ли авторизация на прокси сервере", TooltipWay.down);
		authRequired.setUI(new WebCheckBoxUI());
		authRequired.setSelected(applicationSettings.shouldUseProxyAuth());
		authRequired.setOpaque(false);
		proxyPanel.add(authRequired, "1,4,3,4");

		final JLabel loginLabel = new JLabel("Логин:");
		loginLabel.setHorizontalAlignment(JLabel.RIGHT);
		proxyPanel.add(loginLabel, "0,5");
		loginField = new JTextField();
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), loginField, "Логин к прокси", TooltipWay.down);
		loginField.setUI(new WebTextFieldUI());
		loginField.setColumns(8);
		loginField.setText(applicationSettings.getProxyLogin());
		proxyPanel.add(loginField, "1,5,3,5");

		final JLabel passwordLabel = new JLabel("Пароль");
		passwordLabel.setHorizontalAlignment(JLabel.RIGHT);
		proxyPanel.add(passwordLabel, "0,6");
		passwordField = new JPasswordField();
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), passwordField, "Пароль к прокси", TooltipWay.down);
		passwordField.setUI(new WebPasswordFieldUI());
		passwordField.setColumns(8);
		// If no encoded password is stored or decoding fails for any reason, the field is left
		// empty instead of aborting the panel.
		try
		{
			passwordField.setText(decodeString(applicationSettings.getEncodedProxyPassword()));
		}
		catch (Throwable e)
		{
			passwordField.setText("");
		}
		proxyPanel.add(passwordField, "1,6,3,6");

		// Login and password controls are enabled only when both boxes are checked; for example,
		// proxy off with authentication on still disables them.
		final Runnable updateAuth = new Runnable()
		{
			public void run()
			{
				boolean enabled = proxy.isSelected() && authRequired.isSelected();

				loginLabel.setEnabled(enabled);
				loginField.setEnabled(enabled);
				passwordLabel.setEnabled(enabled);
				passwordField.setEnabled(enabled);
			}
		};

		authRequired.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				updateAuth.run();
			}
		});

		// Switches all proxy controls with the proxy checkbox and then reapplies the
		// authentication rule, because authRequired's own listener does not fire when only proxy
		// changes.
		final Runnable updateAll = new Runnable()
		{
			public void run()
			{
				boolean enabled = proxy.isSelected();

				hostLabel.setEnabled(enabled);
				hostField.setEnabled(enabled);
				portLabel.setEnabled(enabled);
				portField.setEnabled(enabled);
				nonProxyHostsLabel.setEnabled(enabled);
				nonProxyHostsField.setEnabled(enabled);
				authRequired.setEnabled(enabled);

				updateAuth.run();
			}
		};

		proxy.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				updateAll.run();
			}
		});

		// The initial enabled states are applied on a later event-dispatch pass, because the item
		// listeners only react to changes and the restored selections set above fire before the
		// listeners are attached.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				updateAll.run();
			}
		});

		proxyPanel.add(new WebSeparator(SwingConstants.HORIZONTAL), "0,7,3,7");

		return proxyPanel;
	}

	/**
	 * General tab: animation, always-on-top, tray behaviour, tag filter logic, and a button that
	 * clears remembered confirmation choices.
	 */
	private JPanel createGeneralSettingsPanel()
	{
		JPanel generalSettings = new JPanel();
		generalSettings.setOpaque(false);
		generalSettings.setLayout(new VerticalFlowLayout(VerticalFlowLayout.TOP, 0, 6, true, false));
		generalSettings.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));

		animate = new JCheckBox("Включить анимацию");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), animate, "Анимировать различные действия и переходы в приложении", TooltipWay.down);
		animate.setUI(new WebCheckBoxUI());
		animate.setOpaque(false);
		animate.setSelected(applicationSettings.shouldAnimate());
		generalSettings.add(animate);
		alwaysOnTop = new JCheckBox("Показывать поверх всех окон");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), alwaysOnTop, "Показывать окно приложения поверх всех других окон", TooltipWay.down);
		alwaysOnTop.setUI(new WebCheckBoxUI());
		alwaysOnTop.setOpaque(false);
		alwaysOnTop.setSelected(applicationSettings.alwaysOnTop());
		// Applies the always-on-top change to the main uploader frame at once, not only at save
		// time.
		alwaysOnTop.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				ImageUploader.getUploaderFrame().setAlwaysOnTop(alwaysOnTop());
			}
		});
		generalSettings.add(alwaysOnTop);

		generalSettings.add(new WebSeparator(SwingConstants.HORIZONTAL));

		hideOnStart = new JCheckBox("Скрывать приложение в трэй при запуске");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), hideOnStart, "Сворачивать приложение в трей при успешном автологине", TooltipWay.down);
		hideOnStart.setUI(new WebCheckBoxUI());
		hideOnStart.setOpaque(false);
		hideOnStart.setSelected(applicationSettings.shouldHideOnStart());
		generalSettings.add(hideOnStart);

		hideToTrayOnMinimize = new JCheckBox("Скрывать приложение в трэй при сворачивании");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), hideToTrayOnMinimize, "<html>При сворачивании приложения в панель задач<br>приложение будет убрано в трэй для экономии места</html>", TooltipWay.down);
		hideToTrayOnMinimize.setUI(new WebCheckBoxUI());
		hideToTrayOnMinimize.setOpaque(false);
		hideToTrayOnMinimize.setSelected(applicationSettings.shouldHideToTrayOnMinimize());
		generalSettings.add(hideToTrayOnMinimize);

		hideToTrayOnClose = new JCheckBox("Скрывать приложение в трэй вместо закрытия");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), hideToTrayOnClose, "При закрытии приложения оно будет убрано в трэй", TooltipWay.down);
		hideToTrayOnClose.setUI(new WebCheckBoxUI());
		hideToTrayOnClose.setOpaque(false);
		hideToTrayOnClose.setSelected(applicationSettings.shouldHideToTrayOnClose());
		generalSettings.add(hideToTrayOnClose);

		generalSettings.add(new WebSeparator(SwingConstants.HORIZONTAL));

		// Offers every TagsFilterLogic value, with text from TagsFilterLogic.getName.
		tagsFilterLogic = new WebComboBox(TagsFilterLogic.values());
		tagsFilterLogic.setRenderer(new WebComboBoxCellRenderer()
		{
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// The superclass renderer is called with the raw value first, and then its text is
				// replaced with the display name.
				JLabel renderer = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				renderer.setText(TagsFilterLogic.getName((TagsFilterLogic) value));
				return renderer;
			}
		});
		tagsFilterLogic.putClientProperty(GroupPanel.FILL_CELL, true);
		tagsFilterLogic.setSelectedItem(applicationSettings.getTagsFilterLogic());
		generalSettings.add(new GroupPanel(4, new JLabel("Показывать картинки содержащие:"), tagsFilterLogic));

		generalSettings.add(new WebSeparator(SwingConstants.HORIZONTAL));

		resetConfirmations = new JButton("Сбросить настройки подтверждений");
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), resetConfirmations, "<html>Сбросить все запомненные окна подтверждений,<br>предупреждений и информации</html>", TooltipWay.down);
		resetConfirmations.setUI(new WebButtonUI());
		// Must run after applicationSettings is loaded, since the button's enabled state depends
		// on the stored confirmation map.
		updateResetConfirmations();
		// Clears every remembered confirmation answer in the loaded settings object; the change
		// reaches disk on the next saveSettings.
		resetConfirmations.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				applicationSettings.getShouldAskConfirmation().clear();
				resetConfirmations.setEnabled(false);
			}
		});
		generalSettings.add(resetConfirmations);

		return generalSettings;
	}

	/**
	 * This and the following accessors return the current state of the live controls, which may
	 * differ from the stored ApplicationSettings until saveSettings copies them over.
	 */
	public boolean shouldAutoUploadImages()
	{
		return autoUploadAddedImages.isSelected();
	}

	public boolean shouldAutoDeleteImages()
	{
		return autoDeleteLocalImages.isSelected();
	}

	public boolean shouldHideOnStart()
	{
		return hideOnStart.isSelected();
	}

	public boolean shouldAnimate()
	{
		return animate.isSelected();
	}

	public boolean alwaysOnTop()
	{
		return alwaysOnTop.isSelected();
	}

	public boolean shouldHideToTrayOnMinimize()
	{
		return hideToTrayOnMinimize.isSelected();
	}

	public boolean shouldHideToTrayOnClose()
	{
		return hideToTrayOnClose.isSelected();
	}

	/**
	 * Cast of the selected item; it is null only if nothing is selected.
	 */
	public TagsFilterLogic getTagsFilterLogic()
	{
		return (TagsFilterLogic) tagsFilterLogic.getSelectedItem();
	}

	public boolean shouldShowZoom()
	{
		return showZoomFrame.isSelected();
	}

	/**
	 * Changes the checkbox directly, so the new value is written to disk on the next saveSettings.
	 */
	public void setShouldShowZoom(boolean shouldShowZoom)
	{
		showZoomFrame.setSelected(shouldShowZoom);
	}

	public boolean shouldShowTools()
	{
		return showToolsFrame.isSelected();
	}

	public void setShouldShowTools(boolean shouldShowTools)
	{
		showToolsFrame.setSelected(shouldShowTools);
	}

	public boolean shouldSearchFoldersRecursively()
	{
		return searchFoldersRecursively.isSelected();
	}

	/**
	 * Enables the reset button only if at least one remembered confirmation is false, meaning that
	 * prompt is being skipped. An empty map or all-true entries leave it disabled.
	 */
	public void updateResetConfirmations()
	{
		boolean anyIgnore = false;
		for (Boolean ask : applicationSettings.getShouldAskConfirmation().values())
		{
			if (!ask)
			{
				anyIgnore = true;
				break;
			}
		}
		resetConfirmations.setEnabled(anyIgnore);
	}

	public boolean shouldActivateDropbox()
	{
		return activateDropbox.isSelected();
	}

	public boolean shouldCloseDropboxOnFirstImages()
	{
		return closeDropboxOnFirstImages.isSelected();
	}

	public boolean shouldOpenDropboxOnTrayClick()
	{
		return openDropboxOnTrayClick.isSelected();
	}

	public boolean shouldCopySelectedCodesToClipboard()
	{
		return copySelectedCodesToClipboard.isSelected();
	}

	public boolean shouldCopyUploadedImagesCodesToClipboard()
	{
		return copyUploadedImagesCodesToClipboard.isSelected();
	}

	public CodeType getUploadedImagesCopyCodeType()
	{
		return (CodeType) uploadCopyCodeType.getSelectedItem();
	}

	public boolean shouldCopyOnPreviewDoubleClickToClipboard()
	{
		return copyOnPreviewDoubleClickToClipboard.isSelected();
	}

	public CodeType getPreviewDoubleClickCopyCodeType()
	{
		return (CodeType) doubleClickCopyCodeType.getSelectedItem();
	}

	public CodeType getSharedCodeType()
	{
		return (CodeType) sharedCodeType.getSelectedItem();
	}

	public boolean shouldUseOpenHideHotkey()
	{
		return useOpenHideHotkey.isSelected();
	}

	public HotkeyData getOpenHideHotkey()
	{
		return openHideHotkey.getHotkeyData();
	}

	public boolean shouldUsePasteHotkey()
	{
		return usePasteHotkey.isSelected();
	}

	public HotkeyData getPasteHotkey()
	{
		return pasteHotkey.getHotkeyData();
	}

	public boolean shouldUseScreenshotHotkey()
	{
		return useScreenshotHotkey.isSelected();
	}

	public HotkeyData getScreenshotHotkey()
	{
		return screenshotHotkey.getHotkeyData();
	}

	public boolean shouldUsePartScreenshotHotkey()
	{
		return usePartScreenshotHotkey.isSelected();
	}

	public HotkeyData getPartScreenshotHotkey()
	{
		return partScreenshotHotkey.getHotkeyData();
	}

	public boolean shouldUseDropboxHotkey()
	{
		return useDropboxHotkey.isSelected();
	}

	public HotkeyData getDropboxHotkey()
	{
		return dropboxHotkey.getHotkeyData();
	}

	public boolean shouldAddWatermark()
	{
		return addWatermark.isSelected();
	}

	public boolean shouldConvertToJpeg()
	{
		return convertToJpeg.isSelected();
	}

	public int getJpegQuality()
	{
		return jpegQuality.getValue();
	}

	public boolean shouldResizeImage()
	{
		return changeSize.isSelected();
	}

	public int getNewImageSize()
	{
		return newSize.getValue();
	}

	public boolean shouldUseProxy()
	{
		return proxy.isSelected();
	}

	public String getProxyHost()
	{
		return hostField.getText();
	}

	/**
	 * Parses the port text; any failure, such as empty text or letters, gives 80. A number out of
	 * port range such as 70000 is returned unchanged.
	 */
	public int getProxyPort()
	{
		try
		{
			return Integer.parseInt(portField.getText());
		}
		catch (Throwable e)
		{
			return 80;
		}
	}

	public String getNonProxyHosts()
	{
		return nonProxyHostsField.getText();
	}

	public boolean shouldUseProxyAuth()
	{
		return authRequired.isSelected();
	}

	public String getProxyLogin()
	{
		return loginField.getText();
	}

	/**
	 * Returns the proxy password as plain text; saveSettings stores only the encoded form from
	 * getEncodedProxyPassword.
	 */
	public String getProxyPassword()
	{
		return new String(passwordField.getPassword());
	}

	public int[] getEncodedProxyPassword()
	{
		return encodeString(new String(passwordField.getPassword()));
	}

	/**
	 * Clears the plain password slot in the settings object, then decodes the stored int array. It
	 * returns null when nothing is stored or decoding throws, and prints the stack trace in the
	 * second case.
	 */
	public String getPassword()
	{
		applicationSettings.setPassword(null);
		int[] password = applicationSettings.getEncodedPassword();
		if (password == null)
		{
			return null;
		}
		try
		{
			return decodeString(password);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces any plain password with the encoded form. A null argument would make encodeString
	 * throw, since it reads the string's length.
	 */
	public void setPassword(String password)
	{
		applicationSettings.setPassword(null);
		applicationSettings.setEncodedPassword(encodeString(password));
	}

	/**
	 * Decodes char i by XOR with the byte that getDecodingByte returns for index i; the array
	 * length equals the number of chars returned.
	 */
	private String decodeString(int[] password) throws UnsupportedEncodingException
	{
		char[] decodedChars = new char[password.length];
		int i = 0;
		for (int encodedChar : password)
		{
			decodedChars[i] = (char) (encodedChar ^ getDecodingByte(i++));
		}
		return new String(decodedChars);
	}

	/**
	 * Encodes char i by XOR with the key string's char at i modulo the key length, so the key
	 * repeats for passwords longer than it; an empty password gives an empty array.
	 */
	private int[] encodeString(String password)
	{
		int[] encodedChars = new int[password.length()];
		char[] passwordChars = password.toCharArray();
		for (int i = 0; i < password.length(); i++)
		{
			encodedChars[i] = (int) passwordChars[i] ^ (int) "fs|W}WR3sd@#DG_)(*)dfghSD23rFSDgfs23@#$0-56&5hn#$KGH%@3f#$%K90V#fdfkgSL:DFoiu4n%345@#%@^#$DSGASDGDSsdsD@#%dsdf232@#r23R32r@3r@#23%#!*%+Dc@#+2DKd2=2k@D+KA@!2!sgrrt86S1212e1!@@!#H%+Fasakd-AFlfefE+{qQW]qw]qQWLD.+#3kd".toCharArray()[i % "fs|W}WR3sd@#DG_)(*)dfghSD23rFSDgfs23@#$0-56&5hn#$KGH%@3f#$%K90V#fdfkgSL:DFoiu4n%345@#%@^#$DSGASDGDSsdsD@#%dsdf232@#r23R32r@3r@#23%#!*%+Dc@#+2DKd2=2k@D+KA@!2!sgrrt86S1212e1!@@!#H%+Fasakd-AFlfefE+{qQW]qw]qQWLD.+#3kd"
					.length()];
		}
		return encodedChars;
	}

	/**
	 * Looks up the byte at index modulo the key's char count in the key's UTF-8 bytes, rebuilding
	 * the byte array on every call. The declared exception comes from getBytes with a charset
	 * name.
	 */
	private byte getDecodingByte(int index) throws UnsupportedEncodingException
	{
		byte[] encodingKeyBytes = "fs|W}WR3sd@#DG_)(*)dfghSD23rFSDgfs23@#$0-56&5hn#$KGH%@3f#$%K90V#fdfkgSL:DFoiu4n%345@#%@^#$DSGASDGDSsdsD@#%dsdf232@#r23R32r@3r@#23%#!*%+Dc@#+2DKd2=2k@D+KA@!2!sgrrt86S1212e1!@@!#H%+Fasakd-AFlfefE+{qQW]qw]qQWLD.+#3kd"
				.getBytes("utf-8");
		return encodingKeyBytes[index % "fs|W}WR3sd@#DG_)(*)dfghSD23rFSDgfs23@#$0-56&5hn#$KGH%@3f#$%K90V#fdfkgSL:DFoiu4n%345@#%@^#$DSGASDGDSsdsD@#%dsdf232@#r23R32r@3r@#23%#!*%+Dc@#+2DKd2=2k@D+KA@!2!sgrrt86S1212e1!@@!#H%+Fasakd-AFlfefE+{qQW]qw]qQWLD.+#3kd".length()];
	}

	/**
	 * Counts upload history entries whose timestamp key is strictly newer than 60,000 ms ago. For
	 * example, at time 100,000, keys 50,000 and 30,000 give a threshold of 40,000, so the count is
	 * 1.
	 */
	public int getLastMinuteUploadsAmount()
	{
		int total = 0;
		long currentTime = System.currentTimeMillis();
		for (Long time : applicationSettings.getUploadHistory().keySet())
		{
			if (time > currentTime - 60000)
			{
				total++;
			}
		}
		return total;
	}

	/**
	 * Called from the field initializer during construction. A missing file gives fresh defaults,
	 * and any read or XStream parse error prints the trace and also gives defaults, so the dialog
	 * always has a settings object.
	 */
	private synchronized ApplicationSettings loadSettings()
	{
		File settingsDir = Utils.getSettingsDir();
		File settingsFile = new File(settingsDir, SETTINGS_FILE);
		if (settingsFile.exists())
		{
			try (FileReader reader = new FileReader(settingsFile))
			{
				return (ApplicationSettings) Utils.getXStream().fromXML(reader);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				return new ApplicationSettings();
			}
		}
		else
		{
			return new ApplicationSettings();
		}
	}

	/**
	 * Creates the settings directory if needed, copies every control value into
	 * applicationSettings, removes upload history older than six minutes and writes the object as
	 * XML. A write failure is shown to the user in an error dialog instead of being thrown.
	 */
	public synchronized void saveSettings()
	{
		File settingsDir = Utils.getSettingsDir();
		if (!settingsDir.exists())
		{
			settingsDir.mkdirs();
		}
		File settingsFile = new File(settingsDir, SETTINGS_FILE);

		applicationSettings.setShouldAutoUploadImages(shouldAutoUploadImages());
		applicationSettings.setShouldAutoDeleteImages(shouldAutoDeleteImages());
		applicationSettings.setShouldHideOnStart(shouldHideOnStart());
		applicationSettings.setShouldAnimate(shouldAnimate());
		applicationSettings.setAlwaysOnTop(alwaysOnTop());
		applicationSettings.setShouldHideToTrayOnMinimize(shouldHideToTrayOnMinimize());
		applicationSettings.setShouldHideToTrayOnClose(shouldHideToTrayOnClose());
		applicationSettings.setTagsFilterLogic(getTagsFilterLogic());
		applicationSettings.setShouldShowTools(shouldShowTools());
		applicationSettings.setShouldShowZoom(shouldShowZoom());

		applicationSettings.setShouldSearchFoldersRecursively(shouldSearchFoldersRecursively());
		applicationSettings.setShouldAddWatermark(shouldAddWatermark());
		applicationSettings.setShouldConvertToJpeg(shouldConvertToJpeg());
		applicationSettings.setJpegQuality(getJpegQuality());

		applicationSettings.setShouldResizeImage(shouldResizeImage());
		applicationSettings.setNewImageSize(getNewImageSize());

		applicationSettings.setShouldUseProxy(shouldUseProxy());
		applicationSettings.setProxyHost(getProxyHost());
		applicationSettings.setProxyPort(getProxyPort());
		applicationSettings.setNonProxyHosts(getNonProxyHosts());
		applicationSettings.setShouldUseProxyAuth(shouldUseProxyAuth());
		applicationSettings.setProxyLogin(getProxyLogin());
		// The plain proxy password slot is cleared, and only the encoded form from the password
		// field is stored.
		applicationSettings.setProxyPassword(null);
		applicationSettings.setEncodedProxyPassword(getEncodedProxyPassword());

		applicationSettings.setShouldActivateDropbox(shouldActivateDropbox());
		applicationSettings.setShouldCloseDropboxOnFirstImages(shouldCloseDropboxOnFirstImages());
		applicationSettings.setShouldOpenDropboxOnTrayClick(shouldOpenDropboxOnTrayClick());
		applicationSettings.setShouldUseOpenHideHotkey(shouldUseOpenHideHotkey());
		applicationSettings.setOpenHideHotkey(getOpenHideHotkey());
		applicationSettings.setShouldUseDropboxHotkey(shouldUseDropboxHotkey());
		applicationSettings.setDropboxHotkey(getDropboxHotkey());
		applicationSettings.setShouldUsePasteHotkey(shouldUsePasteHotkey());
		applicationSettings.setPasteHotkey(getPasteHotkey());
		applicationSettings.setShouldUseScreenshotHotkey(shouldUseScreenshotHotkey());
		applicationSettings.setScreenshotHotkey(getScreenshotHotkey());
		applicationSettings.setShouldUsePartScreenshotHotkey(shouldUsePartScreenshotHotkey());
		applicationSettings.setPartScreenshotHotkey(getPartScreenshotHotkey());

		applicationSettings.setShouldCopySelectedCodes(shouldCopySelectedCodesToClipboard());
		applicationSettings.setShouldCopyUploadedImageCodes(shouldCopyUploadedImagesCodesToClipboard());
		applicationSettings.setUploadedImageCodesType(getUploadedImagesCopyCodeType());
		applicationSettings.setShouldCopyCodeOnPreviewDoubleClick(shouldCopyOnPreviewDoubleClickToClipboard());
		applicationSettings.setDoubleClickCopyCodeType(getPreviewDoubleClickCopyCodeType());
		applicationSettings.setSharedCodeType(getSharedCodeType());

		// Keys more than 360,000 ms old are removed. They are collected first and removed in a
		// second loop so the key set is not changed while being iterated. For example, at time
		// 1,000,000 a key of 600,000 is below 640,000 and is dropped.
		long currentTime = System.currentTimeMillis();
		List<Long> toDelete = new ArrayList<Long>();
		for (Long time : applicationSettings.getUploadHistory().keySet())
		{
			if (time < currentTime - 360000)
			{
				toDelete.add(time);
			}
		}
		for (Long time : toDelete)
		{
			applicationSettings.getUploadHistory().remove(time);
		}

		// try-with-resources closes the writer on both success and failure; FileWriter replaces
		// the existing file contents.
		try (FileWriter writer = new FileWriter(settingsFile))
		{
			Utils.getXStream().toXML(applicationSettings, writer);
		}
		catch (Throwable e)
		{
			ImageUploader.showErrorDialog("settings.save.error", "<html>Не удалось сохранить настройки:<br>" + e.getMessage() + "</html>");
		}
	}

	/**
	 * Returns the live object that saveSettings fills, not a copy, so changes made by callers are
	 * persisted on the next save.
	 */
	public ApplicationSettings getApplicationSettings()
	{
		return applicationSettings;
	}

	/**
	 * The static list has no duplicate check, so the same listener can be registered more than
	 * once.
	 */
	public static void addSettingsListener(SettingsListener settingsListener)
	{
		settingsListeners.add(settingsListener);
	}

	public static void removeSettingsListener(SettingsListener settingsListener)
	{
		settingsListeners.remove(settingsListener);
	}

	/**
	 * Runs on whichever thread calls it; here that is the ancestorRemoved callback, after
	 * saveSettings has finished.
	 */
	private static void fireSettingsChanged()
	{
		for (SettingsListener settingsListener : settingsListeners)
		{
			settingsListener.settingsChanged();
		}
	}
}

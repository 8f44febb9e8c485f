/*
 * A Swing card for one image entry. It shows a name and tags line, a centred thumbnail over a
 * checkerboard, and a three-column grid of action buttons. Slow work (uploading, deleting,
 * toggling flags, reading thumbnails and previews) runs through ImageUploader.runInBackground, and
 * the results come back to the event thread through invokeLater tasks. Selection is shared across
 * all panels: each panel keeps its own selected flag, and the static helpers scan
 * ImageUploader.imagePanels and notify the static listener list. Delete, tags, privacy and
 * protection apply to every selected panel when this panel is selected together with others, and
 * to this panel alone otherwise.
 */
package com.evnedor;

import com.alee.laf.button.WebButtonUI;
import com.alee.laf.button.WebToggleButtonUI;
import com.alee.laf.scroll.WebScrollPane;
import com.alee.laf.text.WebTextFieldUI;
import com.alee.utils.ImageUtils;
import com.evnedor.codes.CodesManager;
import com.evnedor.data.DataManager;
import com.evnedor.data.SingleImageData;
import com.evnedor.image.GifIcon;
import com.evnedor.image.ImageManager;
import com.evnedor.settings.CodeType;
import com.evnedor.settings.SettingsDialog;
import com.evnedor.tooltip.TooltipManager;
import com.evnedor.tooltip.TooltipWay;
import com.evnedor.ui.InnerDialog;
import com.evnedor.utils.NhkUtils;
import com.evnedor.utils.Utils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Панель одной картинки.
 */
public class SingleImagePanel extends JPanel {

	/**
	 * Клетчатая подложка под прозрачные картинки.
	 */
	public static final BufferedImage ALPHA_IMAGE = createAlphaImage();

	/**
	 * Read only in the constructor, so changing it affects panels created afterwards, not existing
	 * tag labels.
	 */
	public static Color tagsForeground = new Color(30, 80, 160);

	static List<SingleImageData> lastUploadedPack = new ArrayList<SingleImageData>();

	/**
	 * Count of uploads started by upload(). It is raised before the background work begins and
	 * lowered only through decProcessing.
	 */
	private static int totalProcessing = 0;

	/**
	 * One list shared by every panel. fireSelectionChanged iterates over a copy, so a listener may
	 * add listeners while being notified.
	 */
	private static final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	SingleImageData imageData;
	/**
	 * Set by upload() before the background work starts, so a second click or call returns early
	 * instead of starting a second upload.
	 */
	boolean loading = false;
	/**
	 * Strength of the white overlay painted over the preview; paintPreview uses min(255, opacity *
	 * 2) as alpha, so the 100 set by upload() gives alpha 200.
	 */
	int opacity = 0;
	/**
	 * May be null; stopAnimator checks for that before stopping it.
	 */
	Timer animator;
	/**
	 * super.paintComponent runs first so the panel background is cleared before the thumbnail and
	 * overlay are drawn on top.
	 */
	Component imagePreview = new JPanel(new BorderLayout()) {

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			paintPreview((Graphics2D) g);
		}
	};
	JComponent upperPanel = new JPanel(new BorderLayout(4, 0));
	JButton upload = button(new JButton("Загрузить"), "Загрузить картинку на сайт");
	JButton delete = button(new JButton("Удалить"), "Удалить картинку из списка или с сайта");
	JButton showCodes = button(new JButton("Коды"), "Коды картинки");
	JButton tags = button(new JButton("Теги"), "Теги картинки");
	JToggleButton privacy = button(new JToggleButton("Личная"), "Картинку видите только вы");
	JToggleButton protection = button(new JToggleButton("Защита"), "Защита от удаления");
	JButton preview = button(new JButton("Просмотр"), "Открыть картинку");
	JButton page = button(new JButton("Страница"), "Открыть страницу картинки на сайте");
	JButton folder = button(new JButton("Папка"), "Открыть папку с картинкой");
	JLabel uploadLabel = new JLabel("Загрузка...", JLabel.CENTER);
	private final JLabel nameLabel = new JLabel();
	private final JLabel tagsLabel = new JLabel();
	/**
	 * Volatile because loadThumb writes it on a background thread while paintPreview reads it on
	 * the painting thread; paintPreview copies it to a local once per paint.
	 */
	private volatile BufferedImage thumb = null;
	boolean selected = false;

	/**
	 * Builds the layout, sets the initial button states and view, attaches listeners, and only
	 * then starts reading the thumbnail. The preview button stays disabled here until loadThumb
	 * has read a thumbnail and scheduled EnablePreviewTask.
	 */
	SingleImagePanel(SingleImageData imageData) {
		super(new BorderLayout(0, 2));
		this.imageData = imageData;
		setSelected(false);
		upperPanel.setOpaque(false);
		upperPanel.add(nameLabel, BorderLayout.CENTER);
		// The upload button is added only for images without a site id; nothing in this class adds
		// it later.
		if (imageData.getUploadedImageId() == null) {
			upperPanel.add(upload, BorderLayout.EAST);
		}
		JPanel top = new JPanel(new BorderLayout());
		top.setOpaque(false);
		top.add(upperPanel, BorderLayout.NORTH);
		tagsLabel.setForeground(tagsForeground);
		top.add(tagsLabel, BorderLayout.SOUTH);
		add(top, BorderLayout.NORTH);
		imagePreview.setPreferredSize(new Dimension(200, 140));
		((JComponent) imagePreview).add(uploadLabel);
		uploadLabel.setVisible(false);
		add(imagePreview, BorderLayout.CENTER);
		// Zero rows with three columns lets the grid grow by rows: the eight buttons below fill
		// three rows, the last holding two.
		JPanel buttons = new JPanel(new GridLayout(0, 3, 2, 2));
		buttons.setOpaque(false);
		for (AbstractButton button : new AbstractButton[] { delete, showCodes, preview, tags, privacy, protection, page, folder }) {
			buttons.add(button);
		}
		add(buttons, BorderLayout.SOUTH);
		// Codes, tags, privacy and protection all need a site id, so they start disabled for
		// local-only images.
		boolean uploaded = imageData.getUploadedImageId() != null;
		showCodes.setEnabled(uploaded);
		tags.setEnabled(uploaded);
		privacy.setEnabled(uploaded);
		protection.setEnabled(uploaded);
		preview.setEnabled(false);
		updateView();

		upload.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				upload();
			}
		});
		delete.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				showDeleteMenu();
			}
		});
		showCodes.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				showCodes();
			}
		});
		preview.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				showPreview();
			}
		});
		tags.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The targets are filtered to uploaded images, so the tag editor can receive an
				// empty list when no target has a site id.
				ImageUploader.editTags(uploadedData(targets(isMulti())));
			}
		});
		privacy.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				toggle(false, privacy.isSelected());
			}
		});
		protection.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				toggle(true, protection.isSelected());
			}
		});
		page.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				ImageUploader.runInBackground(new BrowseSiteTask(CodesManager.getPatternVariable("previewUrl", imageData)));
			}
		});
		folder.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				new OpenFolderAction(new File(imageData.getLocalImageSrc())).actionPerformed(e);
			}
		});
		// Added to both the panel and the preview child, because mouse events over the child do
		// not reach the parent's listeners. mousePressed reacts only to a single click, so the
		// second press of a double click copies the code without changing the selection.
		MouseAdapter mouseAdapter = new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
					select(e);
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// Копирование кода двойным кликом или средней кнопкой мыши
				if (SwingUtilities.isMiddleMouseButton(e) || (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)) {
					copyCode();
				}
			}
		};
		addMouseListener(mouseAdapter);
		imagePreview.addMouseListener(mouseAdapter);
		loadThumb();
	}

	/**
	 * Gives every action button the same look: toggle UI for toggles, an 11pt font, 2px margins,
	 * no keyboard focus, and a tooltip shown below the button.
	 */
	private static <T extends AbstractButton> T button(T button, String tooltip) {
		button.setUI(button instanceof JToggleButton ? new WebToggleButtonUI() : new WebButtonUI());
		button.setFont(button.getFont().deriveFont(11f));
		button.setMargin(new Insets(2, 2, 2, 2));
		button.setFocusable(false);
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), button, tooltip, TooltipWay.down);
		return button;
	}

	/**
	 * Builds a 16x16 tile: white, with light grey 8x8 squares in the top-left and bottom-right
	 * corners, forming a checkerboard when tiled.
	 */
	private static BufferedImage createAlphaImage() {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		g2d.setColor(Color.WHITE);
		g2d.fillRect(0, 0, 16, 16);
		g2d.setColor(new Color(204, 204, 204));
		g2d.fillRect(0, 0, 8, 8);
		g2d.fillRect(8, 8, 8, 8);
		g2d.dispose();
		return image;
	}

	static int getTotalProcessing() {
		return totalProcessing;
	}

	static void decProcessing() {
		totalProcessing--;
	}

	static void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	static void fireSelectionChanged() {
		for (SelectionListener listener : new ArrayList<SelectionListener>(selectionListeners)) {
			listener.selectionChanged();
		}
	}

	/**
	 * Returns the selected panels in ImageUploader.imagePanels order, or an empty list when none
	 * is selected.
	 */
	static List<SingleImagePanel> getSelectedPanels() {
		List<SingleImagePanel> panels = new ArrayList<SingleImagePanel>();
		for (SingleImagePanel panel : ImageUploader.imagePanels) {
			if (panel.selected) {
				panels.add(panel);
			}
		}
		return panels;
	}

	void setSelected(boolean selected) {
		this.selected = selected;
		// Selected and unselected borders are both 2px wide, so toggling selection changes colour
		// without shifting the layout.
		setBorder(BorderFactory.createLineBorder(selected ? new Color(60, 120, 220) : new Color(210, 210, 210), 2));
	}

	/**
	 * Клик выделяет панель, с Ctrl меняет её выделение, с Shift добавляет её к выделению.
	 */
	private void select(MouseEvent e) {
		// Фокус в окне нужен для вставки картинок по Ctrl+V
		requestFocusInWindow();
		if (Utils.isCtrl(e)) {
			setSelected(!selected);
		} else if (Utils.isShift(e)) {
			setSelected(true);
		} else {
			// A plain click leaves exactly this panel selected and clears every other panel.
			for (SingleImagePanel panel : ImageUploader.imagePanels) {
				panel.setSelected(panel == this);
			}
		}
		fireSelectionChanged();
	}

	/**
	 * Действие относится ко всем выделенным картинкам, если выделена и эта панель, и другие.
	 */
	private boolean isMulti() {
		// True only when this panel is itself selected and at least one other is. For example,
		// clicking an unselected panel's button while two others are selected acts on that panel
		// alone.
		return selected && getSelectedPanels().size() > 1;
	}

	private List<SingleImagePanel> targets(boolean multi) {
		return multi ? getSelectedPanels() : Collections.singletonList(this);
	}

	/**
	 * Keeps only panels whose image has a site id, preserving order; returns an empty list if none
	 * qualify.
	 */
	private static List<SingleImageData> uploadedData(List<SingleImagePanel> panels) {
		List<SingleImageData> data = new ArrayList<SingleImageData>();
		for (SingleImagePanel panel : panels) {
			if (panel.imageData.getUploadedImageId() != null) {
				data.add(panel.imageData);
			}
		}
		return data;
	}

	void upload() {
		// Returns when an upload is already running or the image already has a site id.
		if (loading || imageData.getUploadedImageId() != null) {
			return;
		}
		if (!ImageUploader.isLoggedIn()) {
			ImageUploader.showErrorDialog("upload.login", "<html>Чтобы загружать картинки, войдите на сайт</html>");
			return;
		}
		// UI state is changed on the calling thread before the work is handed off: counter raised,
		// any animation stopped, white overlay at alpha 200, "loading" label shown, and upload and
		// delete disabled until the upload completes.
		totalProcessing++;
		loading = true;
		stopAnimator();
		opacity = 100;
		uploadLabel.setVisible(true);
		upload.setEnabled(false);
		delete.setEnabled(false);
		imagePreview.repaint();
		ImageUploader.runInBackground(new Runnable() {

			@Override
			public void run() {
				// The id is null when the upload fails. The local file is deleted only after a
				// successful upload, and only when the auto-delete setting is on.
				// UploadCompleteTask then receives the id, or null, on the event thread.
				String id = NhkUtils.uploadImage(imageData);
				if (id != null && SettingsDialog.getInstance().shouldAutoDeleteImages()) {
					new File(imageData.getLocalImageSrc()).delete();
				}
				SwingUtilities.invokeLater(new UploadCompleteTask(SingleImagePanel.this, id));
			}
		});
	}

	private void showDeleteMenu() {
		// The multi flag is fixed when the menu opens and captured by both items, while
		// targets(multi) is evaluated again when an item is clicked, for the count and for
		// DeleteTask.
		final boolean multi = isMulti();
		JPopupMenu menu = new JPopupMenu();
		JMenuItem local = menu.add(multi ? "Удалить выделенные из списка" : "Удалить из списка");
		local.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				ImageUploader.showConfirmDialog("delete.local", "<html>Удалить " + (multi ? "выделенные картинки (" + targets(multi).size() + ")" : "картинку")
						+ " из списка?<br>Файлы и картинки на сайте останутся</html>", new DeleteTask(SingleImagePanel.this, multi, false));
			}
		});
		JMenuItem server = menu.add(multi ? "Удалить выделенные с сайта" : "Удалить с сайта");
		// Site deletion is offered only when logged in and at least one target has a site id.
		server.setEnabled(ImageUploader.isLoggedIn() && !uploadedData(targets(multi)).isEmpty());
		server.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				ImageUploader.showConfirmDialog("delete.server", "<html>Удалить " + (multi ? "выделенные картинки (" + targets(multi).size() + ")" : "картинку")
						+ " с сайта?<br>Это нельзя отменить</html>", new DeleteTask(SingleImagePanel.this, multi, true));
			}
		});
		menu.show(delete, 0, delete.getHeight());
	}

	void deleteAction(boolean multi, final boolean allowServerDelete) {
		// Targets are taken on the calling thread before the background run, so later selection
		// changes do not affect this deletion.
		final List<SingleImagePanel> panels = targets(multi);
		ImageUploader.runInBackground(new Runnable() {

			@Override
			public void run() {
				final List<SingleImagePanel> deleted = new ArrayList<SingleImagePanel>();
				// A panel counts as deleted when only list removal was asked for, when it has no
				// site id, or when it is not protected and the site delete succeeds. Protected
				// images are never sent to the site and count as failures; with three targets and
				// one protected, the error reports 1.
				for (SingleImagePanel panel : panels) {
					// Сайт отвечает успехом и на защищённую картинку, не удаляя её
					if (!allowServerDelete || panel.imageData.getUploadedImageId() == null
							|| (!Boolean.TRUE.equals(panel.imageData.isDeleteProtect()) && NhkUtils.deleteImage(panel.imageData))) {
						deleted.add(panel);
					}
				}
				// List-only deletion adds every panel, so this error can appear only for site
				// deletion.
				if (deleted.size() < panels.size()) {
					ImageUploader.showErrorDialog("delete.error", "<html>Не удалось удалить с сайта картинок: "
							+ (panels.size() - deleted.size()) + "<br>Защищённые от удаления картинки не удаляются</html>");
				}
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// Картинки без идентификатора не равны сами себе, поэтому удаляются по ссылке
						for (SingleImagePanel panel : deleted) {
							// Entries are matched with == rather than equals, and every identical
							// reference in the stored list is removed.
							Iterator<SingleImageData> iterator = DataManager.getImagesData().getImagesData().iterator();
							while (iterator.hasNext()) {
								if (iterator.next() == panel.imageData) {
									iterator.remove();
								}
							}
							panel.stopAnimator();
							panel.setSelected(false);
						}
						// The list is saved first, then the panel list is rebuilt from the stored
						// data, and only then are selection listeners notified, so they see the
						// new panels.
						DataManager.saveImagesData();
						ImageUploader.showImages(DataManager.getImagesData());
						fireSelectionChanged();
					}
				});
			}
		});
	}

	private void toggle(final boolean protect, final boolean state) {
		// Targets are fixed on the calling thread; only those with a site id are sent to the site,
		// but every target is refreshed afterwards.
		final List<SingleImagePanel> panels = targets(isMulti());
		ImageUploader.runInBackground(new Runnable() {

			@Override
			public void run() {
				if (protect) {
					NhkUtils.toggleDeleteProtection(uploadedData(panels), state);
				} else {
					NhkUtils.togglePrivacy(uploadedData(panels), state);
				}
				DataManager.saveImagesData();
				for (SingleImagePanel panel : panels) {
					// updateImageData posts updateView to the event thread, so toggle states are
					// refreshed from the data after the save.
					panel.updateImageData(panel.imageData);
				}
			}
		});
	}

	private void showCodes() {
		InnerDialog dialog = new InnerDialog(true, true);
		// One table row per CodeType. Column 0 holds the label at preferred width and column 1 the
		// read-only code field, 420 px wide; each type's ordinal picks its row.
		double[] rows = new double[CodeType.values().length];
		java.util.Arrays.fill(rows, TableLayout.PREFERRED);
		TableLayout layout = new TableLayout(new double[][] { { TableLayout.PREFERRED, 420 }, rows });
		layout.setHGap(6);
		layout.setVGap(4);
		dialog.setLayout(layout);
		for (CodeType codeType : CodeType.values()) {
			dialog.add(new JLabel(CodeType.getName(codeType), CodeType.getIcon(codeType), JLabel.LEFT), "0," + codeType.ordinal());
			final JTextField field = new JTextField(CodesManager.getCode(codeType, imageData));
			field.setUI(new WebTextFieldUI());
			field.setEditable(false);
			field.addCaretListener(new CaretListener() {

				@Override
				public void caretUpdate(CaretEvent e) {
					// Fires on every caret move; copying happens only while text is selected and
					// the setting is on, so dragging a selection copies it repeatedly as it grows.
					if (field.getSelectedText() != null && SettingsDialog.getInstance().shouldCopySelectedCodesToClipboard()) {
						Utils.copyToClipboard(field.getSelectedText());
					}
				}
			});
			dialog.add(field, "1," + codeType.ordinal());
		}
		dialog.showDialog(ImageUploader.getUploaderFrame());
	}

	private void copyCode() {
		// Does nothing for images without a site id or when the double-click copy setting is off;
		// the code type copied comes from settings.
		if (imageData.getUploadedImageId() != null && SettingsDialog.getInstance().shouldCopyOnPreviewDoubleClickToClipboard()) {
			Utils.copyToClipboard(CodesManager.getCode(SettingsDialog.getInstance().getPreviewDoubleClickCopyCodeType(), imageData));
			TooltipManager.showOneTimeTooltip(imagePreview, "Код скопирован в буфер обмена");
		}
	}

	/**
	 * Локальный файл картинки, а без него скачанная с сайта картинка по переменной паттерна.
	 */
	private String getImageSrc(String urlVariable) {
		// An existing local file wins. Otherwise an uploaded image is downloaded to a temporary
		// file deleted on JVM exit. Null is returned when neither is available or the download
		// gives no file.
		String local = imageData.getLocalImageSrc();
		if (local != null && new File(local).exists()) {
			return local;
		}
		File file = imageData.getUploadedImageId() != null ? Utils.copyUrlToTemp(CodesManager.getPatternVariable(urlVariable, imageData)) : null;
		if (file == null) {
			return null;
		}
		file.deleteOnExit();
		return file.getAbsolutePath();
	}

	private void loadThumb() {
		ImageUploader.runInBackground(new Runnable() {

			@Override
			public void run() {
				try {
					// A null source makes new File throw, and the catch swallows it, leaving thumb
					// null and the preview button disabled. The 196x136 bound leaves a 2px margin
					// inside the 200x140 preferred preview size.
					thumb = ImageUtils.createPreviewImage(ImageIO.read(new File(getImageSrc("thumbUrl"))), 196, 136);
					imagePreview.repaint();
					SwingUtilities.invokeLater(new EnablePreviewTask(SingleImagePanel.this));
				} catch (Throwable e) {
					return;
				}
			}
		});
	}

	private void paintPreview(Graphics2D g2d) {
		BufferedImage image = thumb;
		if (image != null) {
			// Centres the thumbnail; for a 200 px wide area and a 196 px thumbnail, x = (200 -
			// 196) / 2 = 2.
			int x = (imagePreview.getWidth() - image.getWidth()) / 2;
			int y = (imagePreview.getHeight() - image.getHeight()) / 2;
			// The texture is anchored at the thumbnail's corner, so the checkerboard starts
			// aligned with the image rather than the panel.
			g2d.setPaint(new TexturePaint(ALPHA_IMAGE, new Rectangle(x, y, ALPHA_IMAGE.getWidth(), ALPHA_IMAGE.getHeight())));
			g2d.fillRect(x, y, image.getWidth(), image.getHeight());
			g2d.drawImage(image, x, y, null);
		}
		// Covers the whole preview area, not only the thumbnail, in translucent white while
		// opacity is positive.
		if (opacity > 0) {
			g2d.setColor(new Color(255, 255, 255, Math.min(255, opacity * 2)));
			g2d.fillRect(0, 0, imagePreview.getWidth(), imagePreview.getHeight());
		}
	}

	private void showPreview() {
		ImageUploader.runInBackground(new Runnable() {

			@Override
			public void run() {
				try {
					String src = getImageSrc("imageUrl");
					// Animated GIFs get GifIcon and other files a plain ImageIcon. A failure in
					// reading or downloading ends the task silently, and no dialog opens.
					final ImageIcon icon = ImageManager.isAnimatedGif(src) ? new GifIcon(src) : new ImageIcon(src);
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							openPreview(icon);
						}
					});
				} catch (Throwable e) {
					return;
				}
			}
		});
	}

	private void openPreview(ImageIcon icon) {
		// A one-element array, so PreviewComponent and PreviewDialogListener share one mutable
		// flag.
		boolean[] drawIcon = { true };
		InnerDialog dialog = new InnerDialog(true, true);
		dialog.setLayout(new BorderLayout());
		WebScrollPane scrollPane = new WebScrollPane(null);
		PreviewComponent previewComponent = new PreviewComponent(icon, scrollPane, drawIcon);
		scrollPane.setViewportView(previewComponent);
		PreviewDragListener dragListener = new PreviewDragListener(previewComponent, scrollPane);
		previewComponent.addMouseListener(dragListener);
		previewComponent.addMouseMotionListener(dragListener);
		dialog.addMouseListener(new PreviewClickAdapter());
		dialog.addMouseMotionListener(new PreviewMotionAdapter());
		dialog.addInnerDialogListener(new PreviewDialogListener(drawIcon, icon));
		dialog.add(scrollPane);
		dialog.showDialog(ImageUploader.getUploaderFrame());
	}

	void stopAnimator() {
		if (animator != null) {
			animator.stop();
		}
	}

	private void updateView() {
		String local = imageData.getLocalImageSrc();
		// Shows the local file name, or the site short link when there is no local path.
		nameLabel.setText(local != null ? new File(local).getName() : imageData.getShortLink());
		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), nameLabel, local, TooltipWay.down);
		tagsLabel.setText(Utils.getTagNames(imageData.getTags()));
		// Boolean.TRUE.equals treats a null flag as off.
		privacy.setSelected(Boolean.TRUE.equals(imageData.isPrivateImage()));
		protection.setSelected(Boolean.TRUE.equals(imageData.isDeleteProtect()));
		page.setEnabled(imageData.getUploadedImageId() != null);
		folder.setEnabled(local != null);
	}

	/**
	 * The field is replaced on the caller's thread, which may be a background thread as in toggle,
	 * while the labels and buttons are refreshed later on the event thread.
	 */
	public void updateImageData(SingleImageData imageData) {
		this.imageData = imageData;
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				updateView();
			}
		});
	}
}

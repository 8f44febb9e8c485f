package com.evnedor;

import com.evnedor.data.SingleImageData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Панель одной картинки.
 */
public class SingleImagePanel extends JPanel {

	/**
	 * Клетчатая подложка под прозрачные картинки.
	 */
	public static final BufferedImage ALPHA_IMAGE = createAlphaImage();

	public static Color tagsForeground = new Color(30, 80, 160);

	static List<SingleImageData> lastUploadedPack = new ArrayList<SingleImageData>();

	private static int totalProcessing = 0;

	SingleImageData imageData;
	boolean loading = false;
	int opacity = 0;
	Timer animator;
	Component imagePreview = new JPanel();
	JComponent upperPanel = new JPanel();
	JButton upload = new JButton();
	JButton delete = new JButton();
	JButton showCodes = new JButton();
	JButton tags = new JButton();
	JButton privacy = new JButton();
	JButton protection = new JButton();
	JButton preview = new JButton();
	JLabel uploadLabel = new JLabel();

	SingleImagePanel(SingleImageData imageData) {
		this.imageData = imageData;
	}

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

	static void fireSelectionChanged() {
	}

	void deleteAction(boolean multi, boolean allowServerDelete) {
	}

	void stopAnimator() {
		if (animator != null) {
			animator.stop();
		}
	}

	public void updateImageData(SingleImageData imageData) {
		this.imageData = imageData;
	}
}

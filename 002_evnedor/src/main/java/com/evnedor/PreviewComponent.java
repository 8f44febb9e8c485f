/*
 * Draws an image icon scaled by a zoom percentage, centred in its own bounds, inside a scroll
 * pane. Ctrl plus the mouse wheel changes the zoom and scrolls so the point under the cursor stays
 * in place. The plain wheel scrolls vertically, or horizontally with Shift. getPreferredSize turns
 * the zoom into the drawn size. paintComponent draws only while the shared flag is set, and uses a
 * cached downscaled thumbnail whenever the drawn width is below the image width.
 */
package com.evnedor;

import com.evnedor.utils.Utils;

import com.alee.laf.scroll.WebScrollPane;
import com.alee.utils.ImageUtils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollBar;

class PreviewComponent extends JComponent {

		/**
		 * Zoom limits in percent. The wheel handler clamps each new zoom into this range.
		 */
		private final int MIN_ZOOM = 10;
		private final int MAX_ZOOM = 1000;

		/**
		 * Zoom in percent; 100 draws the icon at its own pixel size.
		 */
		int zoom = 100;
		private int previewZoom;
		private ImageIcon previewThumb;

		final ImageIcon finalIcon;
		final WebScrollPane scrollPane;
		/**
		 * One-element array shared with whoever created it, so outside code can switch drawing off
		 * without holding this component.
		 */
		final boolean[] drawIcon;

		PreviewComponent(final ImageIcon icon, final WebScrollPane scrollPane, final boolean[] drawIcon) {
			super();
			this.finalIcon = icon;
			this.scrollPane = scrollPane;
			this.drawIcon = drawIcon;

			this.addMouseWheelListener(new MouseWheelListener() {

				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					if (Utils.isCtrl(e)) {
						// The cursor is taken as a fraction of the current size, read before the
						// zoom changes, so the same image point can be found again after scaling.
						float cursorFractionX = (float) e.getX() / PreviewComponent.this.getWidth();
						float cursorFractionY = (float) e.getY() / PreviewComponent.this.getHeight();

						// The cursor's offset from the top-left of the visible rectangle, that is,
						// where it sits in the viewport.
						Point cursorInView = new Point(e.getX() - PreviewComponent.this.getVisibleRect().x, e.getY() - PreviewComponent.this.getVisibleRect().y);

						// Each notch moves the zoom by 10, and rotation up is negative. At zoom
						// 100, one notch up gives 110; at zoom 20, three notches down gives -10,
						// which is clamped to 10.
						final int newZoom = Math.max(MIN_ZOOM, Math.min(zoom - e.getWheelRotation() * 10, MAX_ZOOM));

						if (newZoom != zoom) {
							final int zoomAmount = newZoom - zoom;
							zoom = newZoom;
							PreviewComponent.this.revalidate();
							PreviewComponent.this.repaint();

							// Keep the point under the cursor at the same place of the visible area after zooming
							int xMod = ((float) finalIcon.getIconWidth() * zoom / 100) > PreviewComponent.this.getVisibleRect().width ? Math.round(((float) finalIcon.getIconWidth() * zoomAmount) / 100f) : 0;
							// revalidate only queues a layout, so getWidth and getHeight still
							// hold the old size. The expected growth is added by hand, for example
							// a 600px tall icon gaining 10 points adds 60px. It is added only when
							// the zoomed image is larger than the visible area; otherwise it is 0.
							int yMod = ((float) finalIcon.getIconHeight() * zoom / 100) > PreviewComponent.this.getVisibleRect().height ? Math.round(((float) finalIcon.getIconHeight() * zoomAmount) / 100f) : 0;

							// The cursor fraction applied to the expected new size gives where the
							// same image point now lies in component coordinates.
							Point zoomedCursor = new Point(Math.round(cursorFractionX * (PreviewComponent.this.getWidth() + xMod)), Math.round(cursorFractionY * (PreviewComponent.this.getHeight() + yMod)));
							// Subtracting the cursor's viewport offset gives the view origin that
							// puts that point back under the cursor.
							Point viewOrigin = new Point(zoomedCursor.x - cursorInView.x, zoomedCursor.y - cursorInView.y);

							scrollRectToVisible(new Rectangle(viewOrigin, new Dimension(PreviewComponent.this.getVisibleRect().width, PreviewComponent.this.getVisibleRect().height)));
						}
					} else {
						JScrollBar scrollbar = Utils.isShift(e) ? scrollPane.getHorizontalScrollBar() : scrollPane
								.getVerticalScrollBar();
						// Each notch scrolls 20 pixels, and negative rotation scrolls up or left.
						scrollbar.setValue(scrollbar.getValue() + e.getWheelRotation() * 20);
					}
				}
			});

			// With no thumbnail cached yet, the first downscaled paint builds one.
			previewZoom = -1;
			previewThumb = null;
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			// Once the shared flag is cleared, paint draws nothing beyond the superclass painting.
			if (drawIcon[0]) {
				Dimension size = getPreferredSize();
				ImageIcon preview;
				// When the zoom is below full size, a thumbnail whose longer side equals the drawn
				// size is used. It is rebuilt only when the zoom changed, and the old image is
				// flushed first. A 2000x1000 icon at 50% draws at 1000x500 from a thumbnail built
				// for 1000.
				if (size.width < finalIcon.getIconWidth()) {
					if (previewThumb == null || previewZoom != zoom) {
						if (previewThumb != null) {
							previewThumb.getImage().flush();
						}
						previewThumb = ImageUtils.createPreviewIcon(ImageUtils.getBufferedImage(finalIcon), Math.max(
								size.width, size.height));
						previewZoom = zoom;
					}
					preview = previewThumb;
				} else {
					preview = finalIcon;
				}
				// The image is centred in the component's actual bounds, so any space beyond the
				// preferred size is split evenly on both sides.
				g.drawImage(preview.getImage(), getWidth() / 2 - size.width / 2, getHeight() / 2 - size.height / 2,
						size.width, size.height, this);
			}
		}

		@Override
		public Dimension getPreferredSize() {
			// Each side is the icon side times zoom over 100, rounded; 333px at 110% gives 366.3,
			// so 366.
			return new Dimension(Math.round((float) finalIcon.getIconWidth() * zoom / 100), Math.round((float) finalIcon
					.getIconHeight() * zoom / 100));
		}
	}

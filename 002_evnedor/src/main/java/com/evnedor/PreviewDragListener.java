/*
 * Lets a left-button drag pan the preview's scroll pane. A press records the visible rectangle and
 * the start point in scroll-pane coordinates. Each drag then sets both scroll bars to the recorded
 * origin minus the distance moved, and release ends the drag.
 */
package com.evnedor;

import com.alee.laf.scroll.WebScrollPane;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

class PreviewDragListener extends MouseAdapter {

		private boolean dragging = false;
		private Rectangle vr;
		private int startX, startY;
		
		final JComponent previewComponent;
		final WebScrollPane scrollPane;
		
		PreviewDragListener(final JComponent previewComponent, final WebScrollPane scrollPane) {
			this.previewComponent = previewComponent;
			this.scrollPane = scrollPane;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e)) {
				dragging = true;
				vr = previewComponent.getVisibleRect();
				// Points are converted to scroll-pane coordinates, which stay fixed while the view
				// scrolls, so the measured distance is not skewed by the panning it causes.
				e = SwingUtilities.convertMouseEvent(previewComponent, e, scrollPane);
				startX = e.getX();
				startY = e.getY();
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (dragging) {
				e = SwingUtilities.convertMouseEvent(previewComponent, e, scrollPane);
				// Dragging 30px right from a view x of 200 sets the horizontal bar to 170, so the
				// content follows the mouse.
				scrollPane.getHorizontalScrollBar().setValue(vr.x - (e.getX() - startX));
				scrollPane.getVerticalScrollBar().setValue(vr.y - (e.getY() - startY));
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			dragging = false;
		}
	}

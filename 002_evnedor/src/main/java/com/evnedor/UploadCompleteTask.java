package com.evnedor;

import com.evnedor.codes.CodesManager;
import com.evnedor.data.DataManager;
import com.evnedor.settings.CodeType;
import com.evnedor.settings.SettingsDialog;
import com.evnedor.utils.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Finishes one panel's upload. A null id skips the success steps, resets the busy state and
 * overlay, and as the last upload of a batch still finishes the batch.
 */
class UploadCompleteTask implements Runnable {

		final SingleImagePanel panel;
		final String id;
		
		UploadCompleteTask(final SingleImagePanel panel, final String id) {
			this.panel = panel;
			this.id = id;
		}

		@Override
		public void run() {

			if (id != null) {
				panel.showCodes.setEnabled(true);
				panel.upperPanel.remove(panel.upload);
				panel.upperPanel.revalidate();
				panel.tags.setEnabled(true);
				panel.privacy.setEnabled(true);
				panel.protection.setEnabled(true);

				SingleImagePanel.lastUploadedPack.add(panel.imageData);
			}
			// The last upload still processing, failed or not, saves the data and copies codes for
			// the whole collected batch. decProcessing runs afterwards, so the count still
			// includes this one.
			if (SingleImagePanel.getTotalProcessing() == 1 && !SingleImagePanel.lastUploadedPack.isEmpty()) {
				DataManager.saveImagesData();
				if (SettingsDialog.getInstance().shouldCopyUploadedImagesCodesToClipboard()) {
					CodeType codeType = SettingsDialog.getInstance().getUploadedImagesCopyCodeType();
					if (SingleImagePanel.lastUploadedPack.size() == 1) {
						Utils.copyToClipboard(CodesManager.getCode(codeType, SingleImagePanel.lastUploadedPack.get(0)));
					} else {
						String codes = "";
						for (int i = 0; i < SingleImagePanel.lastUploadedPack.size(); i++) {
							// Codes are joined by newlines, with none after the last.
							final String end = i < SingleImagePanel.lastUploadedPack.size() - 1 ? "\n" : "";
							codes += CodesManager.getCode(codeType, SingleImagePanel.lastUploadedPack.get(i)) + end;
						}
						Utils.copyToClipboard(codes);
					}
					ImageUploader.showNewImagesTooltip(SingleImagePanel.lastUploadedPack.size());
				}
				// Cleared after each batch so that the next batch starts empty.
				SingleImagePanel.lastUploadedPack.clear();
			}

			SingleImagePanel.decProcessing();

			panel.loading = false;
			panel.imagePreview.repaint();

			panel.upload.setEnabled(true);
			panel.delete.setEnabled(true);
			SingleImagePanel.fireSelectionChanged();
			// Any running animation is stopped before a new timer replaces it.
			panel.stopAnimator();
			if (SettingsDialog.getInstance().shouldAnimate()) {
				// Fade out the upload overlay step by step
				panel.animator = new Timer(20, new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {

						// Opacity drops 5 per 20 ms tick, so starting from 100 it takes 20 ticks,
						// about 400 ms.
						if (panel.opacity > 0) {
							panel.opacity -= 5;
							panel.imagePreview.repaint();
						} else {
							finishUpload();
							panel.animator.stop();
						}
					}

				});
				panel.animator.start();
			} else {
				finishUpload();
			}
		}

		/**
		 * Leaves the same end state with or without animation.
		 */
		final void finishUpload() {
			panel.opacity = 0;
			panel.imagePreview.repaint();
			panel.uploadLabel.setVisible(false);
		}
	}

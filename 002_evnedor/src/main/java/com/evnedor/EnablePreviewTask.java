/*
 * Runnable that switches the given panel's preview control back to enabled.
 */
package com.evnedor;

class EnablePreviewTask implements Runnable {

		final SingleImagePanel panel;

		EnablePreviewTask(final SingleImagePanel panel) {
			this.panel = panel;
		}

		@Override
		public void run() {
			panel.preview.setEnabled(true);
		}
	}

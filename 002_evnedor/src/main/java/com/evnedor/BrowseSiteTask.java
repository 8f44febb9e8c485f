/*
 * Runnable that opens previewUrl through Utils.browseSite; any Throwable it raises ends the task
 * silently.
 */
package com.evnedor;

import com.evnedor.utils.Utils;

class BrowseSiteTask implements Runnable {

		final String previewUrl;

		BrowseSiteTask(final String previewUrl) {
			this.previewUrl = previewUrl;
		}

		@Override
		public void run() {
			try {
			    Utils.browseSite(previewUrl);
			} catch (Throwable t) {
			    return;
			}
		}
	}

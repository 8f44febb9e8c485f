/*
 * Runnable that holds a panel and two flags, and when run passes both flags unchanged to that
 * panel's deleteAction.
 */
package com.evnedor;

class DeleteTask implements Runnable {

		final boolean multi;
		final boolean allowServerDelete;
		final SingleImagePanel panel;
		
		DeleteTask(final SingleImagePanel panel, final boolean multi, final boolean allowServerDelete) {
			this.panel = panel;
			this.multi = multi;
			this.allowServerDelete = allowServerDelete;
		}

		@Override
		public void run() {
			panel.deleteAction(multi, allowServerDelete);
		}
	}

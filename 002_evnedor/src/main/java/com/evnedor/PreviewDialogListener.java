/*
 * Inner-dialog listener that, when the dialog closes, clears the first element of the shared draw
 * flag and flushes the icon's image data; opening does nothing.
 */
package com.evnedor;

import com.evnedor.ui.InnerDialogListener;

import javax.swing.ImageIcon;

class PreviewDialogListener implements InnerDialogListener {

		final boolean[] drawIcon;
		final ImageIcon finalIcon;
		
		PreviewDialogListener(final boolean[] drawIcon, final ImageIcon finalIcon) {
			this.drawIcon = drawIcon;
			this.finalIcon = finalIcon;
		}

		@Override
		public void dialogOpened() {
		}

		@Override
		public void dialogClosed() {
			drawIcon[0] = false;
			finalIcon.getImage().flush();
		}
	}

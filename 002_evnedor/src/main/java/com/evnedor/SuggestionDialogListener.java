/*
 * Inner-dialog listener that hides the suggester's suggestion popup when the dialog closes;
 * opening does nothing.
 */
package com.evnedor;

import com.evnedor.ui.InnerDialogListener;

class SuggestionDialogListener implements InnerDialogListener {

		final TagSuggester suggester;

		SuggestionDialogListener(final TagSuggester suggester) {
			this.suggester = suggester;
		}

		@Override
		public void dialogOpened() {

		}

		@Override
		public void dialogClosed() {
			suggester.suggestionPopup.setVisible(false);
		}
	}

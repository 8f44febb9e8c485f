/*
 * Key listener that, on Enter, passes the string form of the suggestion list's selected value to
 * the suggester's acceptSuggestion; other keys are ignored.
 */
package com.evnedor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SuggestionEnterKeyAdapter extends KeyAdapter {

		final TagSuggester suggester;

		SuggestionEnterKeyAdapter(final TagSuggester suggester) {
			this.suggester = suggester;
		}

		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				suggester.acceptSuggestion(suggester.suggestionList.getSelectedValue().toString());
			}
		}
	}

/*
 * Keyboard handling for the tag suggestion popup, active only while the popup shows a non-empty
 * list. With nothing selected, any key selects the first entry. Otherwise Enter accepts the
 * selection and Up or Down moves it, wrapping at either end. Every change of selection scrolls the
 * list so the new row is visible.
 */
package com.evnedor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SuggestionKeyNavigator extends KeyAdapter {

		final TagSuggester suggester;

		SuggestionKeyNavigator(final TagSuggester suggester) {
			this.suggester = suggester;
		}

		@Override
		public void keyPressed(KeyEvent e) {
			if (suggester.suggestionPopup.isShowing() && suggester.suggestionList.getModel().getSize() > 0) {
				if (suggester.suggestionList.getSelectedIndex() != -1) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						suggester.acceptSuggestion(suggester.suggestionList.getSelectedValue().toString());
					} else if (e.getKeyCode() == KeyEvent.VK_UP) {
						// Up from the first row wraps to the last: with 5 entries, index 0 goes to
						// 4.
						if (suggester.suggestionList.getSelectedIndex() == 0) {
							suggester.suggestionList.setSelectedIndex(suggester.suggestionList.getModel().getSize() - 1);
							scrollToSelected();
						} else {
							suggester.suggestionList.setSelectedIndex(suggester.suggestionList.getSelectedIndex() - 1);
							scrollToSelected();
						}
					} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
						// Down from the last row wraps back to index 0.
						if (suggester.suggestionList.getSelectedIndex() == suggester.suggestionList.getModel().getSize() - 1) {
							suggester.suggestionList.setSelectedIndex(0);
							scrollToSelected();
						} else {
							suggester.suggestionList.setSelectedIndex(suggester.suggestionList.getSelectedIndex() + 1);
							scrollToSelected();
						}
					}
				} else {
					suggester.suggestionList.setSelectedIndex(0);
					scrollToSelected();
				}
			}
		}

		/**
		 * Scrolls the list to the selected row's cell bounds as reported by the list UI.
		 */
		private void scrollToSelected() {
			suggester.suggestionList.scrollRectToVisible(suggester.suggestionList.getUI().getCellBounds(suggester.suggestionList,
					suggester.suggestionList.getSelectedIndex(), suggester.suggestionList.getSelectedIndex()));
		}
	}

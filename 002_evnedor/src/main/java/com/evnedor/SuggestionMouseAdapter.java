/*
 * Mouse listener that maps a press point on the suggestion list to a row index. A left-button
 * press on a found row accepts that row's string; an index of -1 is ignored.
 */
package com.evnedor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class SuggestionMouseAdapter extends MouseAdapter {

		final TagSuggester suggester;

		SuggestionMouseAdapter(final TagSuggester suggester) {
			this.suggester = suggester;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			int index = suggester.suggestionList.getUI().locationToIndex(suggester.suggestionList, e.getPoint());
			if (SwingUtilities.isLeftMouseButton(e) && index != -1) {
				suggester.acceptSuggestion(suggester.suggestionList.getModel().getElementAt(index).toString());
			}
		}
	}

/*
 * Reads the tag field and takes the trimmed text after its last comma as the tag being typed. It
 * loads similar tags through NhkUtils and then either hides the popup or fills it. All popup and
 * list changes are posted with invokeLater so they run on the event thread. When shown, the popup
 * sits just below the field, lined up with the start of the last tag.
 */
package com.evnedor;

import com.evnedor.utils.NhkUtils;

import java.awt.Point;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

class TagSuggestionTask implements Runnable {

		final TagSuggester suggester;

		TagSuggestionTask(final TagSuggester suggester) {
			this.suggester = suggester;
		}

		@Override
		public void run() {
			String t = suggester.addedTagsField.getText();
			// With no comma, lastIndexOf gives -1 and the +1 makes 0. For "cat, do" the comma is
			// at 3, giving 4 and the tag "do".
			int beginIndex = t.lastIndexOf(",") + 1;
			beginIndex = beginIndex != -1 ? beginIndex : 0;
			String lastTag = t.substring(beginIndex).trim();

			if (!lastTag.equals("")) {
				try {
					List<String> similar = NhkUtils.loadSimilar(lastTag);
					// Nothing to suggest when there are no matches or the only match is the typed tag itself
					if (similar.size() <= 1 && (similar.size() != 1 || similar.get(0).trim().equals(lastTag))) {
						hidePopup();
					} else {
						// x is the pixel offset of the last tag's start inside the field. A
						// BadLocationException from modelToView leaves the popup as it was.
						updateList(similar, suggester.addedTagsField.getUI().modelToView(suggester.addedTagsField, beginIndex).x);
					}
				} catch (BadLocationException e1) {
				}
			} else {
				hidePopup();
			}
		}

		private void hidePopup() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					suggester.suggestionPopup.setVisible(false);
				}
			});
		}

		private void updateList(final List<String> similar, final int x) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					suggester.suggestionList.setModel(new AbstractListModel() {
						@Override
						public int getSize() {
							return similar.size();
						}

						@Override
						public Object getElementAt(int i) {
							return similar.get(i);
						}
					});
					// The list height is capped at six rows.
					suggester.suggestionList.setVisibleRowCount(Math.min(similar.size(), 6));
					suggester.suggestionList.updateUI();
					if (similar.size() > 0) {
						// The first row is preselected so that Enter accepts it at once, since the
						// key navigator acts on Enter only when a row is selected.
						suggester.suggestionList.setSelectedIndex(0);
					}
					if (!suggester.suggestionPopup.isShowing()) {
						suggester.suggestionPopup.setVisible(true);
						// Focus is requested back for the tag field after the popup appears, so
						// keystrokes keep going to the field.
						suggester.addedTagsField.requestFocus();
						suggester.addedTagsField.requestFocusInWindow();
					}
					// The popup is placed at the field's screen position plus x, just below its
					// bottom edge, then packed to fit the new list.
					Point los = suggester.addedTagsField.getLocationOnScreen();
					suggester.suggestionPopup.setLocation(los.x + x, los.y + suggester.addedTagsField.getHeight());
					suggester.suggestionPopup.pack();
				}
			});
		}
	}

/*
 * Builds a tag input field and shows suggestions in a popup list window that cannot take focus.
 * Each text insertion or removal in the field hands a TagSuggestionTask to
 * ImageUploader.runInBackground. The popup's key, mouse and dialog listeners are built with this
 * instance and work through its package-visible fields and acceptSuggestion. The accepting flag is
 * raised only while acceptSuggestion writes the chosen tag, so that write does not start another
 * suggestion round.
 */
package com.evnedor;

import com.alee.laf.text.WebTextFieldUI;
import com.evnedor.ui.InnerDialog;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Подсказки тегов при их вводе.
 */
class TagSuggester {

	Window suggestionPopup = new JWindow(ImageUploader.getUploaderFrame());
	JList suggestionList = new JList();
	JTextField addedTagsField = new JTextField();

	/**
	 * Подсказка, вставленная в поле, не вызывает новых подсказок.
	 */
	private boolean accepting = false;

	/**
	 * @param dialog диалог, в котором стоит поле ввода тегов
	 * @param tags   начальный текст поля
	 */
	TagSuggester(InnerDialog dialog, String tags) {
		addedTagsField.setUI(new WebTextFieldUI());
		addedTagsField.setColumns(30);
		// The initial text is set before the document listener is added, so the starting tags do
		// not trigger a suggestion.
		addedTagsField.setText(tags);
		addedTagsField.addKeyListener(new SuggestionKeyNavigator(this));
		addedTagsField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				suggest();
			}

			public void removeUpdate(DocumentEvent e) {
				suggest();
			}

			// Attribute-only changes leave the text the same, so they are ignored.
			public void changedUpdate(DocumentEvent e) {
			}
		});

		suggestionList.setCellRenderer(new ListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// A new label is built on every call, and it is opaque only for the selected row,
				// so only that row shows the selection background.
				SuggestionLabel label = new SuggestionLabel(value.toString());
				label.setOpaque(isSelected);
				label.setBackground(list.getSelectionBackground());
				return label;
			}
		});
		suggestionList.addKeyListener(new SuggestionEnterKeyAdapter(this));
		suggestionList.addMouseListener(new SuggestionMouseAdapter(this));
		// Окно подсказок не забирает фокус у поля ввода
		suggestionPopup.setFocusableWindowState(false);
		((JWindow) suggestionPopup).getContentPane().add(new JScrollPane(suggestionList));
		dialog.addInnerDialogListener(new SuggestionDialogListener(this));
	}

	private void suggest() {
		if (!accepting) {
			ImageUploader.runInBackground(new TagSuggestionTask(this));
		}
	}

	/**
	 * Ставит выбранную подсказку на место вводимого тега (текста после последней запятой).
	 */
	void acceptSuggestion(String suggestion) {
		String text = addedTagsField.getText();
		// The tag being typed is whatever follows the last comma. With "cat, do", begin is 4 and
		// the field becomes "cat, " plus the suggestion. With no comma, begin is 0 and the whole
		// text is replaced with no leading space.
		int begin = text.lastIndexOf(",") + 1;
		// setText fires document events, which reach suggest(). The flag must be raised before the
		// write and lowered after it, or the accepted text would open the popup again.
		accepting = true;
		addedTagsField.setText(text.substring(0, begin) + (begin > 0 ? " " : "") + suggestion);
		accepting = false;
		suggestionPopup.setVisible(false);
		// The list may hold focus after a click or Enter, so focus goes back to the field for the
		// next tag.
		addedTagsField.requestFocusInWindow();
	}
}

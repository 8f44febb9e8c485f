package com.evnedor.about;

import javax.swing.JComponent;

/**
 * Игра в тетрис для диалога "О программе".
 */
public class Tetris extends JComponent {

	public Tetris() {
	}

	public void newGame() {
	}

	public void pauseGame() {
	}

	public void unpauseGame() {
	}

	public JComponent getNextFigureField() {
		return new JComponent() {
		};
	}

	public void addTickListener(TickListener tickListener) {
	}

	public int getScore() {
		return 0;
	}

	public int getStage() {
		return 1;
	}
}

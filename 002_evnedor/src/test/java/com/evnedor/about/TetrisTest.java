/*
 * Runs a Tetris game on the Swing event thread and checks its board, score and tick listener after
 * scripted moves. A fresh game object is built on the event thread before each test. The play
 * helper starts a new game, runs the moves and pauses the game within one event-thread task, so
 * the board is read only after that task has finished. Moves are key presses sent through the
 * keyboard focus manager to the game component.
 */
package com.evnedor.about;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

public class TetrisTest {

	private Tetris tetris;

	@Before
	public void setUp() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				tetris = new Tetris();
			}
		});
	}

	/**
	 * Sends the given number of KEY_PRESSED events for one key code.
	 */
	private void keys(int key, int times) {
		for (int i = 0; i < times; i++) {
			// Straight to the game's own key handling, as if it had the focus.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(tetris, new KeyEvent(tetris, KeyEvent.KEY_PRESSED,
					System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
		}
	}

	/**
	 * All the moves run inside one invokeAndWait, so they finish before the test reads the board.
	 */
	private void play(final Runnable moves) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				tetris.newGame();
				moves.run();
				tetris.pauseGame();
			}
		});
	}

	@Test
	public void fullRowIsClearedAndScored() throws Exception {
		final AtomicInteger ticks = new AtomicInteger();
		tetris.addTickListener(new TickListener() {
			public void tick() {
				ticks.incrementAndGet();
			}
		});
		play(new Runnable() {
			public void run() {
				// The bottom row lacks columns 3..6, where a flat line falls; one cell lies above it.
				tetris.board[19] = new int[] { 1, 1, 1, 0, 0, 0, 0, 1, 1, 1 };
				tetris.board[18][0] = 2;
				tetris.spawn(FigureType.line);
				keys(KeyEvent.VK_SPACE, 1);
			}
		});
		// The line fills columns 3 to 6, so row 19 is complete and cleared. Row 18, which held one
		// cell at column 0 with value 2, moves down into row 19.
		assertArrayEquals(new int[] { 2, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, tetris.board[19]);
		assertEquals(100, tetris.getScore());
		assertEquals(1, ticks.get());
	}

	@Test
	public void pieceStopsAtWallsAndOtherPieces() throws Exception {
		play(new Runnable() {
			public void run() {
				tetris.spawn(FigureType.block);
				keys(KeyEvent.VK_LEFT, 8);
				keys(KeyEvent.VK_SPACE, 1);
				// Cells in column 7 from row 10 down: a block beside them cannot pass, one above them lands on them.
				for (int row = 10; row < 20; row++) {
					tetris.board[row][7] = 1;
				}
				tetris.spawn(FigureType.block);
				// Moves the second block down beside the column-7 cells before it moves right, so
				// those cells block its sideways move.
				keys(KeyEvent.VK_DOWN, 12);
				keys(KeyEvent.VK_RIGHT, 3);
				keys(KeyEvent.VK_SPACE, 1);
				tetris.spawn(FigureType.block);
				keys(KeyEvent.VK_RIGHT, 2);
				keys(KeyEvent.VK_SPACE, 1);
			}
		});
		// A landed block's cells hold its figure type's ordinal plus one, as the expected rows
		// use.
		int b = FigureType.block.ordinal() + 1;
		// The first block sits against the left wall at columns 0 and 1. The second, moved right 3
		// times, stops at columns 5 and 6 because column 7 is filled.
		assertArrayEquals(new int[] { b, b, 0, 0, 0, b, b, 1, 0, 0 }, tetris.board[19]);
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0 }, tetris.board[10]);
		// The third block, moved right twice, lands on top of column 7 at columns 6 and 7. Row 10
		// below it holds only the column-7 cell.
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0, b, b, 0, 0 }, tetris.board[9]);
	}
}

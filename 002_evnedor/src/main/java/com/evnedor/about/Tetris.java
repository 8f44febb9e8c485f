/*
 * Runs a falling-block game on a 10×20 board. A Swing Timer calls tick, which moves the current
 * figure down one row. When the figure cannot move, tick lands it: its cells are written into
 * board, full rows are removed, the score is updated and the queued figure is spawned. The falling
 * figure is four cell offsets around a pivot plus a board position, and fits checks each move or
 * rotation against the walls, the floor and filled cells. The component starts paused. Any key
 * while paused only resumes the game, and tick listeners are notified after every step.
 */
package com.evnedor.about;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Игра в тетрис для диалога "О программе".
 * Стрелки влево и вправо двигают фигуру, вверх поворачивает, вниз опускает на клетку, пробел сбрасывает.
 * Поставленная на паузу игра продолжается по нажатию любой клавиши.
 */
public class Tetris extends JComponent {

	private static final int COLS = 10;
	private static final int ROWS = 20;
	/**
	 * Pixel size of one cell. The preferred size adds 1 pixel so the last grid line at COLS * CELL
	 * is drawn inside the component.
	 */
	private static final int CELL = 16;
	/**
	 * Indexed by the number of rows cleared in one landing (0 to 4); land multiplies the entry by
	 * the current stage.
	 */
	private static final int[] SCORES = { 0, 100, 300, 700, 1500 };

	// Клетки фигур относительно точки поворота (0, 0); y растёт вниз
	private static final int[][][] SHAPES = {
		{ { -1, 0 }, { 0, 0 }, { 1, 0 }, { 0, -1 } }, // trident
		{ { -1, 0 }, { 0, 0 }, { 1, 0 }, { 2, 0 } }, // line
		{ { -1, 0 }, { 0, 0 }, { 1, 0 }, { 1, -1 } }, // lineR
		{ { -1, 0 }, { 0, 0 }, { 1, 0 }, { -1, -1 } }, // lineL
		{ { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 } }, // block
		{ { -1, 0 }, { 0, 0 }, { 0, -1 }, { 1, -1 } }, // blockR
		{ { -1, -1 }, { 0, -1 }, { 0, 0 }, { 1, 0 } } // blockL
	};
	/**
	 * SHAPES and COLORS are both indexed by FigureType.ordinal(), so their order must match the
	 * order of the enum constants.
	 */
	private static final Color[] COLORS = { new Color(160, 80, 200), new Color(60, 190, 220), new Color(240, 150, 40),
			new Color(60, 90, 220), new Color(230, 200, 40), new Color(80, 190, 80), new Color(220, 60, 60) };

	private final List<TickListener> tickListeners = new ArrayList<TickListener>();
	private final Random random = new Random();
	private final Timer timer;
	private final JComponent nextFigureField;

	// Стакан: 0 - пусто, иначе номер типа фигуры + 1
	final int[][] board = new int[ROWS][COLS];
	private FigureType figure;
	private int[][] cells;
	private int figureX;
	private int figureY;
	private FigureType nextFigure;
	private int score;
	private int lines;
	/**
	 * The constructor spawns a figure but never starts the timer, so nothing falls until newGame
	 * or unpauseGame.
	 */
	private boolean paused = true;

	public Tetris() {
		setFocusable(true);
		setPreferredSize(new Dimension(COLS * CELL + 1, ROWS * CELL + 1));
		timer = new Timer(delay(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tick();
			}
		});
		nextFigureField = new JComponent() {
			protected void paintComponent(Graphics g) {
				paintNextFigure(g, getWidth(), getHeight());
			}
		};
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				keyPressedInGame(e.getKeyCode());
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
			}
		});
		// The queued figure is chosen first, then the current one is spawned. spawn's result is
		// not checked because the board is still empty.
		nextFigure = randomFigure();
		spawn(randomFigure());
	}

	public void newGame() {
		for (int[] row : board) {
			Arrays.fill(row, 0);
		}
		score = 0;
		lines = 0;
		nextFigure = randomFigure();
		spawn(randomFigure());
		paused = false;
		timer.setDelay(delay());
		// restart resets the countdown, so the first drop of a new game waits a full delay.
		timer.restart();
		repaint();
	}

	public void pauseGame() {
		paused = true;
		timer.stop();
		repaint();
	}

	public void unpauseGame() {
		paused = false;
		timer.start();
		repaint();
	}

	public JComponent getNextFigureField() {
		return nextFigureField;
	}

	public void addTickListener(TickListener tickListener) {
		tickListeners.add(tickListener);
	}

	public int getScore() {
		return score;
	}

	public int getStage() {
		// A new stage every 10 cleared lines: 0 to 9 lines give stage 1, and 25 lines give stage
		// 3.
		return 1 + lines / 10;
	}

	private int delay() {
		// 50 ms faster per stage with a 100 ms floor. Stage 1 gives 500 ms, stage 8 gives 150 ms,
		// and stage 9 and above give 100 ms.
		return Math.max(100, 550 - 50 * getStage());
	}

	private FigureType randomFigure() {
		return FigureType.values()[random.nextInt(FigureType.values().length)];
	}

	/**
	 * Ставит фигуру наверх стакана; возвращает false, если ей там нет места.
	 */
	boolean spawn(FigureType type) {
		figure = type;
		cells = new int[4][];
		int top = 0;
		for (int i = 0; i < 4; i++) {
			// cells gets copies of the rows, so nothing done to cells can change the shared SHAPES
			// table.
			cells[i] = SHAPES[type.ordinal()][i].clone();
			top = Math.min(top, cells[i][1]);
		}
		figureX = COLS / 2 - 1;
		// Lifts the figure until its highest cell sits in row 0. For example, trident's top offset
		// is -1, so figureY becomes 1; figureX is always column 4.
		figureY = -top;
		return fits(cells, figureX, figureY);
	}

	private boolean fits(int[][] shape, int x, int y) {
		for (int[] c : shape) {
			int cx = x + c[0];
			int cy = y + c[1];
			// Над стаканом (cy < 0) фигура может поворачиваться, но не может остаться
			if (cx < 0 || cx >= COLS || cy >= ROWS || cy >= 0 && board[cy][cx] != 0) {
				return false;
			}
		}
		return true;
	}

	private boolean shift(int dx, int dy) {
		if (!fits(cells, figureX + dx, figureY + dy)) {
			return false;
		}
		figureX += dx;
		figureY += dy;
		repaint();
		return true;
	}

	private void rotate() {
		// The block is skipped because turning it about (0, 0) would shift it sideways rather than
		// leave it in place.
		if (figure == FigureType.block) {
			return;
		}
		int[][] turned = new int[4][];
		for (int i = 0; i < 4; i++) {
			// Maps (x, y) to (-y, x). With y pointing down this is a clockwise turn on screen: the
			// cell above the pivot, (0, -1), moves to its right, (1, 0).
			turned[i] = new int[] { -cells[i][1], cells[i][0] };
		}
		// A rotation that does not fit is dropped, and the figure is not nudged sideways to make
		// it fit.
		if (fits(turned, figureX, figureY)) {
			cells = turned;
			repaint();
		}
	}

	private void keyPressedInGame(int key) {
		if (paused) {
			unpauseGame();
			return;
		}
		if (key == KeyEvent.VK_LEFT) {
			shift(-1, 0);
		} else if (key == KeyEvent.VK_RIGHT) {
			shift(1, 0);
		} else if (key == KeyEvent.VK_UP) {
			rotate();
		} else if (key == KeyEvent.VK_DOWN) {
			shift(0, 1);
		} else if (key == KeyEvent.VK_SPACE) {
			// Hard drop: shift until blocked, then tick lands the figure at once. The timer
			// restart gives the next figure a full delay.
			while (shift(0, 1)) {
			}
			tick();
			timer.restart();
		}
	}

	/**
	 * Шаг игры: фигура опускается на клетку, а упав - остаётся в стакане, полные ряды убираются и идёт следующая.
	 */
	private void tick() {
		if (!shift(0, 1)) {
			land();
		}
		for (TickListener tickListener : tickListeners) {
			tickListener.tick();
		}
	}

	private void land() {
		for (int[] c : cells) {
			// Any cell still above the board at landing ends the game. newGame resets everything,
			// and the return skips scoring and spawning.
			if (figureY + c[1] < 0) {
				newGame();
				return;
			}
			board[figureY + c[1]][figureX + c[0]] = figure.ordinal() + 1;
		}
		int cleared = 0;
		// Rows are scanned from the bottom. A full row is removed by shifting rows 0..row-1 down
		// one place and putting a new empty row on top. row++ re-checks the same index, which now
		// holds the row that was above it. For example, if rows 18 and 19 are full, both are
		// removed, cleared is 2, and the score gains 300 × stage.
		for (int row = ROWS - 1; row >= 0; row--) {
			boolean full = true;
			for (int v : board[row]) {
				full &= v != 0;
			}
			if (full) {
				System.arraycopy(board, 0, board, 1, row);
				// The shift leaves board[0] and board[1] pointing to the same array, so the top
				// row must be a fresh array.
				board[0] = new int[COLS];
				cleared++;
				row++;
			}
		}
		// The stage is read before lines is increased, so a landing that reaches a new stage still
		// scores at the old stage.
		score += SCORES[cleared] * getStage();
		lines += cleared;
		timer.setDelay(delay());
		// If the queued figure has no room, the game restarts. The queued figure is then replaced
		// again below.
		if (!spawn(nextFigure)) {
			newGame();
		}
		nextFigure = randomFigure();
		nextFigureField.repaint();
		repaint();
	}

	private static void paintCell(Graphics g, int type, int x, int y, int size) {
		g.setColor(COLORS[type]);
		g.fillRect(x, y, size, size);
		g.setColor(COLORS[type].darker());
		// The outline is drawn at size - 1 so it stays inside the filled square.
		g.drawRect(x, y, size - 1, size - 1);
	}

	protected void paintComponent(Graphics g) {
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, COLS * CELL, ROWS * CELL);
		g.setColor(new Color(235, 235, 235));
		for (int i = 0; i <= COLS; i++) {
			g.drawLine(i * CELL, 0, i * CELL, ROWS * CELL);
		}
		for (int i = 0; i <= ROWS; i++) {
			g.drawLine(0, i * CELL, COLS * CELL, i * CELL);
		}
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLS; col++) {
				if (board[row][col] != 0) {
					paintCell(g, board[row][col] - 1, col * CELL, row * CELL, CELL);
				}
			}
		}
		// The falling figure is drawn over the board. Cells above row 0 get negative y and are
		// clipped.
		for (int[] c : cells) {
			paintCell(g, figure.ordinal(), (figureX + c[0]) * CELL, (figureY + c[1]) * CELL, CELL);
		}
		if (paused) {
			String text = "Пауза";
			FontMetrics fm = g.getFontMetrics();
			g.setColor(Color.WHITE);
			g.fillRect(0, ROWS * CELL / 2 - CELL, COLS * CELL, CELL * 3 / 2);
			g.setColor(Color.DARK_GRAY);
			g.drawString(text, (COLS * CELL - fm.stringWidth(text)) / 2, ROWS * CELL / 2);
		}
	}

	private void paintNextFigure(Graphics g, int width, int height) {
		int[][] shape = SHAPES[nextFigure.ordinal()];
		int minX = 0, maxX = 0, minY = 0, maxY = 0;
		for (int[] c : shape) {
			minX = Math.min(minX, c[0]);
			maxX = Math.max(maxX, c[0]);
			minY = Math.min(minY, c[1]);
			maxY = Math.max(maxY, c[1]);
		}
		// The cell size fits four cells into the field minus a 4-pixel margin, capped at CELL and
		// at least 1. A 70×50 field gives min(16, 11) = 11.
		int size = Math.max(1, Math.min(CELL, Math.min((width - 4) / 4, (height - 4) / 4)));
		// Centres the shape's bounding box, then offsets by minX so the pivot ends up in the right
		// place. The line spans x from -1 to 2, so it is 4 cells wide.
		int left = (width - (maxX - minX + 1) * size) / 2 - minX * size;
		int top = (height - (maxY - minY + 1) * size) / 2 - minY * size;
		for (int[] c : shape) {
			paintCell(g, nextFigure.ordinal(), left + c[0] * size, top + c[1] * size, size);
		}
	}
}

/*
 * Draws a rounded balloon with a triangular pointer and places it beside a target component,
 * inside the balloon's own parent. pack() compares screen rectangles to choose the side with more
 * free room, centres the balloon vertically on the target and sets insets that keep content clear
 * of the pointer. Listeners on the balloon, the target and the target's parent call pack()
 * whenever placement may change. paintComponent and getBorderShape both read the side that the
 * last pack() chose.
 */
package com.evnedor.printscreen;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class ToolbarDialog extends JComponent implements SwingConstants {

	/**
	 * Horizontal depth of the pointer triangle in pixels, taken off the body at the pointer end.
	 */
	private static int angleLength = 14;

	/**
	 * Vertical span of the pointer's base, centred on the shape's mid height.
	 */
	private static int angleHeight = 20;

	private JComponent component = null;

	/**
	 * RIGHT until the first successful pack(); LEFT puts the balloon left of the target with its
	 * pointer on the right edge.
	 */
	private int side = RIGHT;

	/**
	 * The target must already have a JComponent parent, since its parent is cast and given a
	 * listener here.
	 */
	public ToolbarDialog(JComponent component) {
		this.component = component;
		
		setCursor(Cursor.getDefaultCursor());

		addAncestorListener(new AncestorListener() {

			@Override
			public void ancestorAdded(AncestorEvent e) {
				pack();
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
				pack();
			}
		});

		// Resizing or moving the target, or moving its parent's ancestors, re-runs pack() so the
		// balloon follows the target.
		component.addComponentListener(new ComponentAdapter() {
		
			@Override
			public void componentResized(ComponentEvent e) {
				pack();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				pack();
			}

		});
		
		((JComponent) component.getParent()).addAncestorListener(new AncestorListener() {
			
			@Override
			public void ancestorAdded(AncestorEvent event) {
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
				pack();
			}
		});

	}

	public void pack() {
		// Placement is relative to this component's parent, so nothing can be done before it is
		// added.
		if (getParent() == null)
			return;
		
		// getLocationOnScreen needs a showing component, so hidden targets are skipped.
		if(component == null || !component.isShowing())
			return;
		
		// Both rectangles are in screen coordinates, so their difference places the target within
		// this parent even if the two parents differ.
		Rectangle c = new Rectangle(component.getLocationOnScreen(), component.getSize());
		Rectangle p = new Rectangle(getParent().getLocationOnScreen(), getParent().getSize());

		Dimension pd = getPreferredSize();

		// place the toolbar on the side of the component that has more room
		side = c.x - p.x > p.x + p.width - c.x - c.width ? LEFT : RIGHT;

		// E.g. p.x=0, p.width=1000, c.x=300, c.width=100: 300 free on the left, 600 on the right,
		// so RIGHT and x=400; y centres pd.height on c.
		if (side == LEFT)
			setBounds(c.x - p.x - pd.width, c.y - p.y + c.height / 2 - pd.height / 2, pd.width, pd.height);
		else
			setBounds(c.x - p.x + c.width, c.y - p.y + c.height / 2 - pd.height / 2, pd.width, pd.height);

		// The 20-pixel inset sits on the pointer side so children stay out of the triangle.
		setBorder(BorderFactory.createEmptyBorder(6, side == LEFT ? 6 : 20, 7, (side == LEFT ? 20 : 6) + 1));
	}

	private Color outerBorder = new Color(0x55, 0x55, 0x55);
	private Color innerBorder = new Color(0x86, 0x86, 0x86);
	private Color innerFill = new Color(0x63, 0x63, 0x63);
	private Color border = new Color(0xF2, 0xF2, 0xF2);
	private Color bg = new Color(0xED, 0xED, 0xED);

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		Graphics2D g2d = (Graphics2D) g;

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The fill uses the full size, while the outer outline ends at width-1 and height-1 to
		// stay inside the bounds; the inner outline is one pixel further in with a smaller radius.
		g2d.setPaint(innerFill);
		g2d.fill(getBorderShape(new Point(0, 0), new Point(getWidth(), getHeight()), 6));

		g2d.setPaint(outerBorder);
		g2d.draw(getBorderShape(new Point(0, 0), new Point(getWidth() - 1, getHeight() - 1), 6));

		g2d.setPaint(innerBorder);
		g2d.draw(getBorderShape(new Point(1, 1), new Point(getWidth() - 3, getHeight() - 3), 5));

		Shape shape = null;

		// The light inner panel is inset 4 pixels and, on the RIGHT side, shifted by angleLength
		// past the left-hand pointer.
		if (side == LEFT)
			shape = new RoundRectangle2D.Double(4, 4, getWidth() - 8 - angleLength - 1, getHeight() - 8 - 1, 4, 4);
		else
			shape = new RoundRectangle2D.Double(4 + angleLength, 4, getWidth() - 8 - angleLength - 1, getHeight() - 8 - 1, 4, 4);

		g2d.setPaint(bg);
		g2d.fill(shape);

		g2d.setPaint(border);
		g2d.draw(shape);
	}

	/**
	 * Builds a closed outline from p1 (top left) to p2 (bottom right) with quadratic corners of
	 * size round. For LEFT with p1=(0,0), p2=(100,40): body edge at x=86, pointer from y=10 to 30,
	 * tip at (100,20).
	 */
	public Shape getBorderShape(Point p1, Point p2, int round) {
		if (side == LEFT) {
			GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
			gp.moveTo(p1.x, p1.y + round); // 1

			gp.quadTo(p1.x, p1.y, p1.x + round, p1.y); // 2

			gp.lineTo(p2.x - angleLength - round, p1.y); // 3
			gp.quadTo(p2.x - angleLength, p1.y, p2.x - angleLength, p1.y + round); // 4

			gp.lineTo(p2.x - angleLength, (p2.y + p1.y - angleHeight) / 2); // 5
			gp.lineTo(p2.x, (p2.y + p1.y) / 2); // 6
			gp.lineTo(p2.x - angleLength, (p2.y + p1.y + angleHeight) / 2); // 7

			gp.lineTo(p2.x - angleLength, p2.y - round); // 8
			gp.quadTo(p2.x - angleLength, p2.y, p2.x - angleLength - round, p2.y); // 9

			gp.lineTo(p1.x + round, p2.y); // 10
			gp.quadTo(p1.x, p2.y, p1.x, p2.y - round); // 11

			gp.closePath();
			return gp;
		} else {
			// Mirror image: starts at the top right corner and puts the pointer tip on p1.x at the
			// integer mid height.
			GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
			gp.moveTo(p2.x - round, p1.y); // 1
			gp.quadTo(p2.x, p1.y, p2.x, p1.y + round); // 2

			gp.lineTo(p2.x, p2.y - round); // 3
			gp.quadTo(p2.x, p2.y, p2.x - round, p2.y); // 4

			gp.lineTo(p1.x + angleLength + round, p2.y);
			gp.quadTo(p1.x + angleLength, p2.y, p1.x + angleLength, p2.y - round);

			gp.lineTo(p1.x + angleLength, (p2.y + p1.y + angleHeight) / 2);
			gp.lineTo(p1.x, (p2.y + p1.y) / 2);
			gp.lineTo(p1.x + angleLength, (p2.y + p1.y - angleHeight) / 2);

			gp.lineTo(p1.x + angleLength, p1.y + round);
			gp.quadTo(p1.x + angleLength, p1.y, p1.x + angleLength + round, p1.y);

			gp.closePath();
			return gp;
		}
	}

}

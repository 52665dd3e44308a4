package com.solralio.javapos.test;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;

/**
 * Draws a Signature's strokes on white, scaled by one factor for both axes so that its coordinate
 * range fits the component. A pen-up breaks the stroke; a point alone is drawn as a dot.
 */
class SignatureComponent extends Component
{
	private Signature m_sig;

	public void setSignature(Signature sig)
	{
		m_sig = sig;
		repaint();
	}

	public void paint(Graphics g)
	{
		g.setColor(Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		Signature sig = m_sig;
		if (sig == null)
			return;
		// The -1 keeps the largest coordinate on the last pixel. With width 201 and maxX 400 the
		// scale is 0.5, so x = 400 lands at 200.
		double scale = Math.min((getWidth() - 1) / (double)sig.getMaxX(),
				(getHeight() - 1) / (double)sig.getMaxY());
		Point[] p = sig.getPoints();
		g.setColor(Color.black);
		for (int i = 0; i < p.length; i++)
		{
			if (Signature.isPenUp(p[i]))
				continue;
			// At the start or after a pen-up the line runs from the point to itself, which draws
			// the dot.
			Point from = (i > 0 && !Signature.isPenUp(p[i - 1])) ? p[i - 1] : p[i];
			g.drawLine((int)(from.x * scale), (int)(from.y * scale),
					(int)(p[i].x * scale), (int)(p[i].y * scale));
		}
	}
}

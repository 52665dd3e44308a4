// Stand-in for com.borland.jbcl.control.TransparentImage (Borland JBCL), which no registry serves;
// only the members the test frames use.
package com.borland.jbcl.control;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Shows an image scaled to the component's size, over a transparent background, with an optional
 * edge. The preferred size is fixed and does not follow the image, so a frame packed before its
 * images arrive keeps its layout.
 */
public class TransparentImage extends JComponent
{
	private static final Dimension PREFERRED_SIZE = new Dimension(100, 100);

	private Image m_image = null;
	private boolean m_bDrawEdge = true;

	public TransparentImage()
	{
		setOpaque(false);
	}

	public void setImage(Image image)
	{
		m_image = image;
		repaint();
	}

	public void setDrawEdge(boolean drawEdge)
	{
		m_bDrawEdge = drawEdge;
		repaint();
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet())
		{
			return super.getPreferredSize();
		}
		return new Dimension(PREFERRED_SIZE);
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (null != m_image)
		{
			g.drawImage(m_image, 0, 0, getWidth(), getHeight(), this);
		}
		if (m_bDrawEdge)
		{
			g.setColor(Color.gray);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}
}

package com.solralio.javapos.test;

import java.awt.Point;

/**
 * A captured signature: its points in pen order, where a pen-up is (-1,-1), and the coordinate
 * range the points lie in (0..maxX, 0..maxY).
 */
class Signature
{
	private final Point[] m_points;
	private final int m_maxX;
	private final int m_maxY;

	/**
	 * The range is taken from the largest coordinates among the points. The two flags are accepted
	 * as SigTestFrame passes them (true, false); the drawing does not depend on them.
	 */
	Signature(Point[] points, boolean flag1, boolean flag2)
	{
		this(max(points, true), max(points, false), points, flag1, flag2);
	}

	Signature(int maxX, int maxY, Point[] points, boolean flag1, boolean flag2)
	{
		m_points = (points == null) ? new Point[0] : points;
		// Kept at least 1 so a painter can divide by the range. An empty, null or all-pen-up point
		// list gives maxX = maxY = 1, not 0.
		m_maxX = Math.max(maxX, 1);
		m_maxY = Math.max(maxY, 1);
	}

	Point[] getPoints()
	{
		return m_points;
	}

	int getMaxX()
	{
		return m_maxX;
	}

	int getMaxY()
	{
		return m_maxY;
	}

	/**
	 * A pen-up is (-1,-1); taken as 16-bit values, so the byte-swapped 0xFFFF that SigTestFrame
	 * makes of it counts too.
	 */
	static boolean isPenUp(Point p)
	{
		return (short)p.x == -1 && (short)p.y == -1;
	}

	private static int max(Point[] points, boolean x)
	{
		// Starts at 0, so points with negative coordinates never make the range negative.
		int m = 0;
		for (int i = 0; points != null && i < points.length; i++)
		{
			if (!isPenUp(points[i]))
				m = Math.max(m, x ? points[i].x : points[i].y);
		}
		return m;
	}
}

package com.solralio.javapos.test;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A SignatureComponent for real-time capture: each setSignature adds that packet's points to the
 * ones drawn so far; resetArray clears them.
 */
class RealTimeSigComponent extends SignatureComponent
{
	/**
	 * Points from every packet since the last resetArray, in arrival order.
	 */
	private final ArrayList<Point> m_points = new ArrayList<Point>();

	public void setSignature(Signature sig)
	{
		m_points.addAll(Arrays.asList(sig.getPoints()));
		// The whole list is passed each time, not only the newest packet.
		super.setSignature(new Signature(m_points.toArray(new Point[0]), true, false));
	}

	public void resetArray()
	{
		m_points.clear();
		super.setSignature(null);
	}
}

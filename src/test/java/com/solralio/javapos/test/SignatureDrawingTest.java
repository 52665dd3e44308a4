package com.solralio.javapos.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * A captured signature (two strokes split by a pen-up, in a 2040x1530 range) drawn by
 * SignatureComponent and RealTimeSigComponent into an image: the strokes appear where they
 * should, and nothing joins them across the pen-up.
 */
public class SignatureDrawingTest
{
	// 2040x1530 scaled to 205x154 (0..204, 0..153) is a factor of 0.1: tablet (x, y) lands on pixel (x/10, y/10).
	private static final int W = 205, H = 154;

	private static Point[] strokes(Point penUp)
	{
		// The pen-up point separates the strokes. The tests pass (-1,-1) or its byte-swapped form.
		return new Point[] {
			new Point(100, 750), new Point(1000, 750), new Point(1900, 750),   // across
			penUp,
			new Point(1000, 100), new Point(1000, 800), new Point(1000, 1400), // down
		};
	}

	private static BufferedImage draw(SignatureComponent c)
	{
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		c.setSize(W, H);
		Graphics2D g = img.createGraphics();
		c.paint(g);
		g.dispose();
		return img;
	}

	private static boolean ink(BufferedImage img, int x, int y)
	{
		// The mask drops the alpha byte, so only pure black counts as ink.
		return (img.getRGB(x, y) & 0xFFFFFF) == 0;
	}

	private static void assertTwoStrokes(BufferedImage img)
	{
		// At a factor of 0.1, (100,750) lands on (10,75), (1900,750) on (190,75), (1000,100) on
		// (100,10) and (1000,1400) on (100,140).
		assertTrue("across stroke", ink(img, 10, 75) && ink(img, 50, 75) && ink(img, 190, 75));
		assertTrue("down stroke", ink(img, 100, 10) && ink(img, 100, 40) && ink(img, 100, 140));
		// midway between the end of the first stroke (190,75) and the start of the second (100,10)
		assertTrue("no line across the pen-up", !ink(img, 145, 42));
		// (20,130) lies on neither stroke.
		assertTrue("background stays white", !ink(img, 20, 130));
	}

	@Test
	public void drawsTheStrokesOfACapturedSignature()
	{
		SignatureComponent c = new SignatureComponent();
		// The range 2040x1530 is given explicitly rather than taken from the points.
		c.setSignature(new Signature(2040, 1530, strokes(new Point(-1, -1)), true, false));
		assertTwoStrokes(draw(c));
	}

	@Test
	public void byteSwappedPenUpAlsoBreaksTheStroke()
	{
		// SigTestFrame swaps the bytes of every coordinate, turning (-1,-1) into (0xFFFF, 0xFFFF).
		Signature s = new Signature(strokes(new Point(0xFFFF, 0xFFFF)), true, false);
		// The range found from the points leaves out the 0xFFFF pen-ups: the largest real x is
		// 1900 and the largest real y is 1400.
		assertEquals(1900, s.getMaxX());
		assertEquals(1400, s.getMaxY());
		SignatureComponent c = new SignatureComponent();
		// Redrawn in the explicit 2040x1530 range so the pixel checks match the first test.
		c.setSignature(new Signature(2040, 1530, s.getPoints(), true, false));
		assertTwoStrokes(draw(c));
	}

	@Test
	public void realTimeComponentAddsEachPacketAndResets()
	{
		Point[] all = strokes(new Point(-1, -1));
		Point[] first = { all[0], all[1], all[2], all[3] };
		// the second packet carries the point that sets the range to 2040x1530
		Point[] second = { all[4], all[5], all[6], new Point(-1, -1), new Point(2040, 1530) };
		RealTimeSigComponent c = new RealTimeSigComponent();
		// Each setSignature adds its packet to what the component already holds, so both strokes
		// show after two calls.
		c.setSignature(new Signature(first, true, false));
		c.setSignature(new Signature(second, true, false));
		assertTwoStrokes(draw(c));

		// resetArray must clear everything: every pixel is checked white.
		c.resetArray();
		BufferedImage img = draw(c);
		for (int x = 0; x < W; x++)
			for (int y = 0; y < H; y++)
				assertTrue("cleared at " + x + "," + y, !ink(img, x, y));
	}
}

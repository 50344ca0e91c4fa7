package com.syrorex.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

/**
 * A label with default properties appropriate for the interface
 */
public class OpLabel extends JLabel
{
	private static final long serialVersionUID = 1L;
	
	public OpLabel(String text) 
	{
		super(text);
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;
		// The hints are set before super paints, so the label text is drawn antialiased.
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		super.paintComponent(g);
	}

	/**
	 * Handles string with newline characters and splits the display into
	 * one line per string
	 * @param text
	 * @return Returns an array of labels each corresponding to a single line
	 */
	public static OpLabel[] createLabels(String text)
	{
		// split drops trailing empty strings, so "a\n\n" gives one label while "a\n\nb" keeps the
		// empty middle line. Empty text gives one empty label.
		String[] strings = text.split("\n");
		OpLabel[] labels = new OpLabel[strings.length];
		for(int i = 0; i < strings.length; i++)
		{
			labels[i] = new OpLabel(strings[i]);
		}
		return labels;
	}
}

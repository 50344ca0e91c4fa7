/*
 * Draws a push button from a left cap, a right cap and a middle strip stretched between them, with
 * its text centered on top. A mouse press sets a flag that switches painting to the pressed image
 * set plus a translucent yellow highlight. Release, an action event or reset clears that flag.
 * resetOpButtons walks a component tree and clears the flag on each button it finds.
 */
package com.syrorex.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;

/**
 * A button with default properties appropriate for the interface
 */
public class OpButton extends JButton
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Loaded once at class initialization through GUIFactory.getImage, so these instances are
	 * shared with any other caller using the same paths.
	 */
	protected static final Image LEFT_IMAGE = GUIFactory.getImage("images/key_left.png");
	protected static final Image RIGHT_IMAGE = GUIFactory.getImage("images/key_right.png");
	protected static final Image REPEAT_IMAGE = GUIFactory.getImage("images/key_repeat.png");
	protected static final Image DOWN_LEFT_IMAGE = GUIFactory.getImage("images/down_left.png");
	protected static final Image DOWN_RIGHT_IMAGE = GUIFactory.getImage("images/down_right.png");
	protected static final Image DOWN_REPEAT_IMAGE = GUIFactory.getImage("images/down_repeat.png");
	private static final int WIDTH_PADDING = 50;
	/**
	 * Comes from GUIFactory.getFont, which returns null when the font file cannot be loaded.
	 */
	private static final Font DEFAULT_FONT = GUIFactory.getFont("fonts/DINOT-Bold.ttf", 24f);
	/**
	 * True between a mouse press and its release or action event; selects which image set
	 * paintComponent draws.
	 */
	private boolean _mouseDown = false;
	
	public OpButton(String text) 
	{
		super(text);
		setOpaque(false);
		setBorder(null);
		setFont(DEFAULT_FONT);
		setForeground(Color.black);
		setFocusable(false);
		FontMetrics metrics = this.getFontMetrics(this.getFont());
		Insets insets = this.getInsets();
		// Width fits the text plus both end caps plus fixed padding; e.g. text 100 wide and caps
		// 20 each, with zero insets, give 190.
		int width = metrics.stringWidth(this.getText()) + LEFT_IMAGE.getWidth(null) + RIGHT_IMAGE.getWidth(null) + insets.top + insets.bottom + WIDTH_PADDING;
		// Height comes from the middle strip's image height and the insets, not from the font.
		Dimension size = new Dimension(width, REPEAT_IMAGE.getHeight(null) + insets.left + insets.right);
		setMinimumSize(size);
		setSize(size);
		setPreferredSize(size);
		setMaximumSize(size);
		
		this.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0){}
			public void mouseEntered(MouseEvent arg0){}
			public void mouseExited(MouseEvent arg0){}
			public void mouseReleased(MouseEvent arg0) {_mouseDown = false;repaint();}
			public void mousePressed(MouseEvent arg0) {_mouseDown = true;repaint();}
		});
		
		this.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {_mouseDown = false;}
		});
	}

	/**
	 * Uses the given size as is; the text width is not measured against it.
	 */
	public OpButton(String text, Dimension size) 
	{
		super(text);
		setOpaque(false);
		setBorder(null);
		setFont(DEFAULT_FONT);
		setForeground(Color.black);
		setFocusable(false);
		setMinimumSize(size);
		setSize(size);
		setPreferredSize(size);
		setMaximumSize(size);

		this.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0){}
			public void mouseEntered(MouseEvent arg0){}
			public void mouseExited(MouseEvent arg0){}
			public void mouseReleased(MouseEvent arg0) {_mouseDown = false;repaint();}
			public void mousePressed(MouseEvent arg0) {_mouseDown = true;repaint();}
		});

		this.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {_mouseDown = false;}
		});
	}
	
	/**
	 * Restores this button to the way it was initialized
	 */
	public void reset() {_mouseDown = false;}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;
		Image left;
		Image right;
		Image repeat;
		if(_mouseDown)
		{
			left = DOWN_LEFT_IMAGE;
			int leftWidth = left.getWidth(null);
			right = DOWN_RIGHT_IMAGE;
			int rightWidth = right.getWidth(null);
			repeat = DOWN_REPEAT_IMAGE;
			int upMediumHeight = repeat.getHeight(null);
			g2d.drawImage(left, 0, 0, null);
			// The middle strip is scaled to fill whatever width remains between the two caps.
			g2d.drawImage(repeat, leftWidth, 0, this.getWidth() - leftWidth - rightWidth, upMediumHeight, null);
			g2d.drawImage(right, this.getWidth() - rightWidth, 0, null);
			// The composite stays set on g2d, so the text drawn below is also blended at half
			// alpha while pressed.
			g2d.setComposite(GUIFactory.TOUCH_HIGHLIGHT_COMPOSITE);
			g2d.setColor(GUIFactory.TOUCH_HIGHLIGHT_COLOR);
			g2d.fillRect(0, 0, this.getWidth(), upMediumHeight);
		}
		else
		{
			left = LEFT_IMAGE;
			int leftWidth = left.getWidth(null);
			right = RIGHT_IMAGE;
			int rightWidth = right.getWidth(null);
			repeat = REPEAT_IMAGE;
			int upMediumHeight = repeat.getHeight(null);
			g2d.drawImage(left, 0, 0, null);
			g2d.drawImage(repeat, leftWidth, 0, this.getWidth() - leftWidth - rightWidth, upMediumHeight, null);
			g2d.drawImage(right, this.getWidth() - rightWidth, 0, null);
		}

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setFont(this.getFont());
		g2d.setColor(this.getForeground());
		FontMetrics fontMetrics = g2d.getFontMetrics();
		int width = fontMetrics.stringWidth(this.getText());
		// Text is centered horizontally; e.g. a 200-wide button with 80-wide text starts it at x
		// 60. The baseline sits one font height below the top.
		g2d.drawString(this.getText(), (this.getWidth() - width) / 2 , fontMetrics.getHeight());
	}
	
	/**
	 * A shorthand method to reset all OpButtons within a container
	 * @param container
	 * @return 1 for a single non-container component, otherwise the sum over all children
	 */
	public static int resetOpButtons(Component container)
	{
		// Checked before Container because a JButton is itself a Container; a button counts as 1
		// and its children are not visited.
		if(container instanceof OpButton)
		{
			((OpButton)container).reset();
		}
		else if(container instanceof Container)
		{
			int count = 0;
			for(Component child : ((Container)container).getComponents())
			{
				count += resetOpButtons(child);
			}
			// An empty container yields 0; e.g. a panel holding two buttons and one label returns
			// 3.
			return count;
		}
		return 1;
	}
}

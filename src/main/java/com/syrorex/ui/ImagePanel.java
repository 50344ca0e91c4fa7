package com.syrorex.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Easy way to display images
 */
public class ImagePanel extends JComponent
{
	private static final long serialVersionUID = 1L;
	private Image _image;

	/**
	 * Creates an image panel from resource
	 * @param path The resource location
	 */
	public ImagePanel(String path)
	{
		// Panels built from the same path share one cached Image.
		this(GUIFactory.getImage(path));
	}
	
	/**
	 * Creates an image panel from image
	 * @param image The Image to be drawn
	 */
	public ImagePanel(Image image)
	{
		setImage(image);
		// Not opaque, so the parent shows through around the image.
		setOpaque(false);
	}

	/**
	 * All four sizes are pinned to the image's own size, so layout managers keep the panel at that
	 * size.
	 */
	protected void resetSize()
	{
		Dimension size = new Dimension(_image.getWidth(null),
									   _image.getHeight(null));
		this.setPreferredSize(size);
		this.setMaximumSize(size);
		this.setMinimumSize(size);
		this.setSize(size);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Image image = getImage();
		int imageWidth = image.getWidth(null);
		int imageHeight = image.getHeight(null);
		// An image larger than the panel in either direction is drawn from the top-left and
		// clipped. Otherwise it is centred. Example: panel 100x100 and image 60x40 draw at (20,
		// 30).
		if(imageWidth > this.getWidth() || imageHeight > this.getHeight())
		{
			g.drawImage(getImage(), 0,0, null);
		}
		else
		{
			int centerX = (this.getWidth() - imageWidth) / 2;
			int centerY = (this.getHeight() - imageHeight) / 2;
			g.drawImage(image, centerX, centerY, null);
		}
	}

	/**
	 * Gets the currently drawn image of this panel
	 * @return An Image object currently used by the panel
	 */
	public Image getImage() {return _image;}
	/**
	 * Sets a new image for this panel replacing the original one
	 * @param image The new image to be drawn
	 */
	public void setImage(Image image) 
	{
		_image = image;
		resetSize();
	}
}

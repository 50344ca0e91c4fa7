package com.syrorex.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.border.Border;

import org.joda.time.Period;

/**
 * Manages interface related resources and utility methods to make it easier to
 * build a cross platform GUI.
 */

public final class GUIFactory
{
	/** The file location of a medium weighted font */
	public static final String MEDIUM_FONT = "fonts/DINOT-Medium.ttf";
	/** The file location of a light weighted font */
	public static final String LIGHT_FONT = "fonts/DINOT.ttf";
	/** The file location of a heavy weighted font */
	public static final String HEAVY_FONT = "fonts/DINOT-Bold.ttf";
	
	/* Image and font caches */
	private static final HashMap<String, Image> _imageMap = new HashMap<String, Image>();
	/**
	 * Holds fonts already derived to a size, keyed by path plus the size truncated to int.
	 */
	private static final HashMap<String, Font> _fontMap = new HashMap<String, Font>();
	/**
	 * Holds the base font parsed from each file, so a file is read once whatever sizes are asked
	 * for.
	 */
	private static final HashMap<String, Font> _fontFileMap = new HashMap<String, Font>();
	
	/* These are the different platform sizes we support */
	public static final Dimension TYPE_1_SIZE = new Dimension(800, 600);
	/**
	 * Screen type codes 1 to 5 select these sizes in getScreenSize.
	 */
	public static final Dimension TYPE_2_SIZE = new Dimension(768, 1024);
	public static final Dimension TYPE_3_SIZE = new Dimension(768, 1280);
	public static final Dimension TYPE_4_SIZE = new Dimension(768, 1366);
	public static final Dimension TYPE_5_SIZE = new Dimension(800, 1280);
	
	/* These are the specific Rectangle coordinates for designated locations */
	private static final Rectangle TYPE_1_CONTENT = new Rectangle(0, 0, 800, 475);
	/**
	 * Type 1 splits its 600px height: content takes 0 to 475 and controls 475 to 600.
	 */
	private static final Rectangle TYPE_1_CONTROLS = new Rectangle(0, 475, 800, 125);
	private static final Rectangle TYPE_2_CONTENT = new Rectangle(0, 475, 768, 425);
	private static final Rectangle TYPE_2_CONTROLS = new Rectangle(0, 925, 768, 100);
	/**
	 * Types 3 and 5 stack ads (0 to 680), content (680 to 1155) and controls (1155 to 1280). Full
	 * ads covers everything above the controls.
	 */
	private static final Rectangle TYPE_3_CONTENT = new Rectangle(0, 680, 768, 475);
	private static final Rectangle TYPE_3_CONTROLS = new Rectangle(0, 1155, 768, 125);
	private static final Rectangle TYPE_3_ADS = new Rectangle(0, 0, 768, 680);
	private static final Rectangle TYPE_3_FULL_ADS = new Rectangle(0, 0, 768, 1155);
	private static final Rectangle TYPE_5_ADS = new Rectangle(0, 0, 800, 680);
	private static final Rectangle TYPE_5_CONTENT = new Rectangle(0, 680, 800, 475);
	private static final Rectangle TYPE_5_CONTROLS = new Rectangle(0, 1155, 800, 125);
	private static final Rectangle TYPE_5_FULL_ADS = new Rectangle(0, 0, 800, 1155);
	
	/** The current screen type */
	private static int _screenType = 1;

	/** A border class to use at the bottom of a notification box */
	public static final Border LOWER_BOX_BORDER = BorderFactory.createEmptyBorder(0, 20, 0, 20);
	/** The alpha amount to use when drawing the highlights for touch interaction */
	public static final AlphaComposite TOUCH_HIGHLIGHT_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.5f);
	/** The color to use with the TOUCH_HIGHLIGHT_COMPOSITE */
	public static final Color TOUCH_HIGHLIGHT_COLOR = Color.yellow;
	/** The color to use to indicate selection of an object */
	public static final Color SELECTED_HIGHLIGHT_COLOR = Color.yellow;
	
	/**
	 * Loads an image from disk into a Image file. If the image has been loaded
	 * in the past it will return the same object.
	 * @param path
	 * @return A Image object reference
	 */
	public static Image getImage(String path)
	{
		if(!_imageMap.containsKey(path))
		{
			// The cache is keyed by the path string, so two spellings of one file are cached
			// twice.
			Image image = new ImageIcon(path).getImage();
			_imageMap.put(path, image); 
			return image;
		}
		else
		{
			return _imageMap.get(path);
		}
	}
	
	/**
	 * Loads a font from disk
	 * @param path
	 * @return A Font object reference of specific size
	 */
	public static Font getFont(String path, float size)
	{
		// The size is truncated in the key, so 24.0f and 24.7f share an entry and whichever is
		// derived first wins. Example key: "fonts/DINOT.ttf24".
		String identifier = path + (int)(size);
		if(!_fontMap.containsKey(identifier))
		{
			try
			{
				if(_fontFileMap.containsKey(path))
				{
					Font loaded = _fontFileMap.get(path).deriveFont(size);
					_fontMap.put(identifier, loaded);
					return loaded;
				}
				else
				{
					Font font = Font.createFont(Font.TRUETYPE_FONT, new File(path));
					_fontFileMap.put(path, font);
					Font derived = font.deriveFont(size);
					_fontMap.put(identifier, derived);
					return derived;
				}
			}
			catch (Exception e)
			{
			}
		}
		// If loading failed nothing was cached, so this returns null and the next call tries
		// again.
		return _fontMap.get(identifier);
	}
	
	/**
	 * Sets the screen type for this device
	 * @param type
	 */
	public static void setScreenType(int type) {_screenType = type;}
	/**
	 * Returns the screen type 
	 * @return A type code
	 */
	public static int getScreenType() {return _screenType;}
	
	/**
	 * Returns the pre-determined bounds for content based on resolution of the device
	 * @return A rectangle bounds in the form of x, y, width, height
	 */
	public static Rectangle getContentBounds()
	{
		switch(_screenType)
		{
		case 1:
			return TYPE_1_CONTENT;
		case 2:
			return TYPE_2_CONTENT;
		case 3:
			return TYPE_3_CONTENT;
		case 5:
			return TYPE_5_CONTENT;
		default:
			// Type 4 and unknown types get an empty rectangle, while getScreenSize falls back to
			// the type 1 size.
			return new Rectangle();
		}
	}
	
	/**
	 * Returns the pre-determined bounds for controls based on resolution of the device
	 * @return A rectangle bounds in the form of x, y, width, height
	 */
	public static Rectangle getControlBounds()
	{
		switch(_screenType)
		{
		case 1:
			return TYPE_1_CONTROLS;
		case 2:
			return TYPE_2_CONTROLS;
		case 3:
			return TYPE_3_CONTROLS;
		case 5:
			return TYPE_5_CONTROLS;
		default:
			return new Rectangle();
		}
	}
	
	/**
	 * Returns the pre-determined bounds of the ad space for this resolution. Not all screens have
	 * a dedicated area for the ads and may return null
	 * @return A rectangle bounds in the form of x, y, width, height
	 */
	public static Rectangle getDedicatedAdSpace()
	{
		// Only types 3 and 5 have a dedicated ad area.
		if(_screenType == 3) return TYPE_3_ADS;
		else if(_screenType == 5) return TYPE_5_ADS;
		else return null;
	}
	
	/**
	 * Returns the entire size of the screen without considering the controls
	 * @return A rectangle of the entire screens size
	 */
	public static Rectangle getFullAdSpace()
	{
		// Other types use the content bounds as their full ad space.
		if(_screenType == 3) return TYPE_3_FULL_ADS;
		else if(_screenType == 5) return TYPE_5_FULL_ADS;
		else return GUIFactory.getContentBounds();
	}
	
	/**
	 * Returns the pre-determined dimensions of the device based on resolution
	 * @return A dimension object with width and height info
	 */
	public static Dimension getScreenSize()
	{
		switch(_screenType)
		{
		case 1:
			return TYPE_1_SIZE;
		case 2:
			return TYPE_2_SIZE;
		case 3:
			return TYPE_3_SIZE;
		case 4:
			return TYPE_4_SIZE;
		case 5:
			return TYPE_5_SIZE;
		default:
			return TYPE_1_SIZE;
		}
	}
	
	/**
	 * Formats a time period for display
	 * @param time
	 * @return A String formatted for display as M:SS, or HH:MM:SS when there are hours
	 */
	public static String formatTimePeriod(long time)
	{
		// Joda fills only time fields from a millisecond duration, so hours are not capped at 23,
		// and milliseconds are dropped. Example: 3,725,000 gives "01:02:05" and 65,000 gives
		// "1:05".
		Period period = new Period(time);
		int hours = period.getHours();
		int minutes = period.getMinutes();
		int seconds = period.getSeconds();

		return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : 
						   String.format("%d:%02d", minutes, seconds);
	}
	
	/**
	 * Static methods only, so instances cannot be created.
	 */
	private GUIFactory()
	{
	}
}

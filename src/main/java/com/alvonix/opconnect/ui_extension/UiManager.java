/*
 * Holds the button backgrounds, text colours and border colour of the current branded application
 * and applies them to buttons in three states: primary, secondary and inactive. Only the first
 * UiManager constructed reads these values, from a BrandedApplication built with
 * OpConnectApplication.applicationType, and then stores itself in the static _instance. Every
 * later instance skips that load. Every getter reads through _instance, so all instances style
 * buttons with the values captured first.
 */
package com.alvonix.opconnect.ui_extension;

import android.widget.Button;

import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.OpConnectApplication;

public class UiManager
{
   private static volatile UiManager _instance = null;
   private              int          _activeButtonResource;
   private              int          _secondaryActiveButtonResource;
   private              int          _inactiveButtonResource;

   private int _activeTextColor;
   private int _secondaryActiveTextColor;
   private int _inactiveTextColor;
   
   private int _borderColor;
   
   public static final int BORDER_PIXEL_SIZE = 2;
   
   public static final int HIDDEN_BORDER_SIZE = 0;   
   
   public static final boolean BORDER_HIDDEN = false;  
   
   public static final boolean BORDER_VISIBLE = true;  
   
   public static final boolean ACTIVE_BUTTON = true;
   
   public static final boolean INACTIVE_BUTTON = false;
   
   public UiManager()
   {
      getInstance(new BrandedApplication(OpConnectApplication.applicationType));      
   }
   
   /**
    * Returns nothing. Under this object's lock it fills this object's fields only while _instance
    * is still null, so a second UiManager leaves its own fields at zero and relies on _instance
    * instead.
    */
   private synchronized void getInstance(BrandedApplication application)
   {
      if (_instance == null)     
      {
         _activeButtonResource           = application.getActiveButtonResource();
         _secondaryActiveButtonResource  = application.getSecondaryActiveButtonResource();
         _inactiveButtonResource         = application.getInactiveButtonResource();
         _activeTextColor                = application.getActiveButtonTextColor();
         _secondaryActiveTextColor       = application.getSecondaryActiveButtonTextColor();
         _inactiveTextColor              = application.getInactiveButtonTextColor();
         _borderColor                    = application.getHighlightColor();   
         _instance                       = this;
      }
   }
   
   private int getPrimaryButtonResource()
   {
      return _instance._activeButtonResource;
   }
   
   private int getSecondaryButtonResource()
   {
      return _instance._secondaryActiveButtonResource;
   }  
     
   private int getInactiveButtonResource()
   {
      return _instance._inactiveButtonResource;
   }
   
   private int getPrimaryButtonTextColor()
   {
      return _instance._activeTextColor;
   }
   
   private int getSecondaryButtonTextColor()
   {
      return _instance._secondaryActiveTextColor;
   }
        
   private int getInactiveButtonTextColor()
   {
      return _instance._inactiveTextColor;
   }
   
   public int getBorderColor()
   {
      return _instance._borderColor;
   }
   
   /**
    * Enables the button as well as restyling it, so a button that was set inactive becomes
    * clickable again.
    */
   protected synchronized void setToPrimaryButton(Button button)
   {
      button.setBackgroundResource(getPrimaryButtonResource());
      button.setTextColor(getPrimaryButtonTextColor());
      button.setEnabled(true);
   }
   
   public synchronized void setToSecondaryButton(Button button)
   {
      button.setBackgroundResource(getSecondaryButtonResource());
      button.setTextColor(getSecondaryButtonTextColor());
      button.setEnabled(true);
   }
  
   /**
    * Disables the button first, then swaps its background and text colour to the inactive
    * resources.
    */
   public synchronized void setToInactiveButton(Button button)
   {
      button.setEnabled(false);
      button.setBackgroundResource(getInactiveButtonResource());
      button.setTextColor(getInactiveButtonTextColor());
   }
}

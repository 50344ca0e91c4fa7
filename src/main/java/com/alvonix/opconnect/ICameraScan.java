/*
 * Lets a screen prepare a camera scanner with a screen type, title and status callback, then open
 * it.
 */
package com.alvonix.opconnect;

import com.alvonix.opconnect.pay.IOnStatusAnnouncementChange;

public interface ICameraScan {
    public void prepCameraScanner (int screenType, String title, IOnStatusAnnouncementChange updateQR);
    public void openCameraWrapper();
}

/*
 * Base fragment for screens that show a busy spinner during background work. Enabling disables the
 * subclass's buttons and asks the hosting MainActivity to show its spinner. Disabling hides the
 * spinner and, unless told to keep the buttons disabled, enables them again. A static volatile
 * flag, shared by every such fragment, records whether the spinner should show. Errors, including
 * a host that is not a MainActivity, are logged instead of thrown.
 */
package com.alvonix.opconnect;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class SpinWaitFragment extends Fragment {

    protected static volatile boolean _spinWaitIconShouldDisplay = false;

    protected abstract void disableButtons();
    protected abstract void enableButtons();

    /**
     * Buttons are disabled even when no activity is attached, and the flag is set only after the
     * spinner call succeeds.
     */
    protected void enableSpinWaitIcon() {
        disableButtons();
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((MainActivity) activity).enableSpinnerFromBackground();
                _spinWaitIconShouldDisplay = true;
            }
        } catch (Throwable t) {
            Log.e("ERROR", this.getClass().getName() + ".enableSpinWaitIcon: " + t);
        }
    }

    // Pass in TRUE if you want the buttons to stay disabled
    protected void disableSpinWaitIcon(boolean disableButtons) {
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((MainActivity) activity).disableSpinnerFromBackground();
                if (!disableButtons) {
                    enableButtons();
                    _spinWaitIconShouldDisplay = false;
                }
            }
        }  catch (Throwable t) {
            Log.e("ERROR", this.getClass().getName() + ".disableSpinWaitIcon: " + t);
        }
    }
}

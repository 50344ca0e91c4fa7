// Host fix, not app code: Robolectric's own AbsSpinner shadow calls the item-selected listener at once from
// setSelection(), inside the caller's onCreate. Android posts that call until after layout; with this empty
// shadow the framework's own AbsSpinner code runs, as on a device.
package com.alvonix.stubs.host;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

@Implements(AbsSpinner.class)
public class FrameworkSpinner extends ShadowAdapterView {
}

// Stand-in for the game runner's ExtensionBase, the base of an extension. The runner is the host
// that loads this extension and no registry serves it; it hands key and motion events to these.
package com.zalvatec.hotlinemiamireduxredux;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class ExtensionBase {
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return false;
    }
}

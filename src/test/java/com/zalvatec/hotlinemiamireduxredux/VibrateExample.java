/*
 * Starts RunnerActivity under Robolectric and registers a full pad with id 5. It then drives one
 * Vibrate through key presses, a joystick motion, vibration, URL opening, shutdown and game end,
 * printing each call with its result. The final main-looper run executes the work that iosGameEnd
 * queued.
 */
package com.zalvatec.hotlinemiamireduxredux;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the game runner's part under Robolectric and calls every job of Vibrate as a
 * game would, printing each result. Not a test; the README's start command runs it in its own JVM,
 * since iosGameEnd ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class VibrateExample {
    @Test
    public void run() throws Exception {
        // setup takes the activity through creation. onCreate stores it in
        // RunnerActivity.CurrentActivity, and VibrateTest shows that every job returns 0 without
        // it.
        RunnerActivity activity = Robolectric.buildActivity(RunnerActivity.class).setup().get();
        InputDevice pad = Gamepads.add(5, "Example Gamepad", Gamepads.PAD, Gamepads.STICKS);
        Vibrate ext = new Vibrate();

        // VibrateTest expects 0 here, because no input has come from the pad yet.
        print("isControllerConnected() before a press", ext.isControllerConnected());
        // A button press from an accepted pad is what makes it count as connected.
        ext.dispatchKeyEvent(Gamepads.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        print("isControllerConnected() after pressing A", ext.isControllerConnected());
        print("getControllerValue(8), button A", ext.getControllerValue(8));
        ext.dispatchKeyEvent(Gamepads.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        print("getControllerValue(16), D-pad left key", ext.getControllerValue(16));
        // VibrateTest expects the held D-pad left key to read -1 on this code.
        print("getControllerValue(12), D-pad x", ext.getControllerValue(12));

        // A single motion sets three axes at once. Every other axis in the event is 0.
        ext.dispatchGenericMotionEvent(Gamepads.motion(pad, MotionEvent.AXIS_X, 0.75f,
                MotionEvent.AXIS_RTRIGGER, 0.5f, MotionEvent.AXIS_HAT_Y, -1f));
        print("getControllerValue(0), left stick x", ext.getControllerValue(0));
        print("getControllerValue(5), right trigger", ext.getControllerValue(5));
        print("getControllerValue(14), hat up", ext.getControllerValue(14));

        // Requests 250 ms at half strength. The vibrator shadow records the duration, which is
        // printed next.
        ext.VibrateOnce(250, 0.5);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        System.out.println("VibrateOnce(250, 0.5): vibrator ran for "
                + shadowOf(vibrator).getMilliseconds() + " ms");

        print("iosOpenURL(\"https://example.com/\")", ext.iosOpenURL("https://example.com/"));
        // Takes the next intent the activity started, which here is the view intent for the URL.
        System.out.println("  started: " + shadowOf(activity).getNextStartedActivity());
        // VibrateTest expects an empty URL to return 0 and start nothing.
        print("iosOpenURL(\"\")", ext.iosOpenURL(""));

        ext.ControllerShutdown();
        // ControllerShutdown clears held state, so A now reads 0 even though no release was sent.
        print("ControllerShutdown(), then getControllerValue(8)", ext.getControllerValue(8));

        // A one-element array lets the lambda hand back a value. join makes the thread's write
        // visible before the value is read.
        double[] ended = new double[1];
        // The call runs on a separate thread, as it would from the runner's game thread.
        Thread game = new Thread(() -> ended[0] = ext.iosGameEnd());
        game.start();
        game.join();
        print("iosGameEnd() from the game thread", ended[0]);
        System.out.println("Running the UI thread: the game ends the process.");
        // Idling runs the tasks queued on the main looper, including the one iosGameEnd posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String call, double result) {
        System.out.println(call + " = " + result);
    }
}

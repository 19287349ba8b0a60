/*
 * Checks each job of Vibrate, and the rules those jobs rest on, under Robolectric. Before each
 * test a new RunnerActivity sets RunnerActivity.CurrentActivity, pad 5 is registered and a new
 * Vibrate is made. After each test ControllerShutdown clears that instance. The helpers read the
 * vibrator shadow, run a call on another thread as the runner does, and list the listeners held by
 * InputManagerGlobal, so tests can watch registration change as the main looper runs.
 */
package com.zalvatec.hotlinemiamireduxredux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VibrateTest {
    private static final int DOWN = KeyEvent.ACTION_DOWN;
    private static final int UP = KeyEvent.ACTION_UP;

    private RunnerActivity activity;
    private Vibrate ext;
    private InputDevice pad;

    @Before
    public void startRunner() {
        activity = Robolectric.buildActivity(RunnerActivity.class).setup().get();
        pad = Gamepads.add(5, "Pad", Gamepads.PAD, Gamepads.STICKS);
        ext = new Vibrate();
    }

    @After
    public void shutDown() {
        // Removes this instance's listener and state before the next test builds its own.
        ext.ControllerShutdown();
    }

    private long vibratedMs() {
        // Returns the duration of the last vibration the shadow recorded, which is 0 when nothing
        // has vibrated.
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private void press(InputDevice dev, int action, int keyCode) {
        ext.dispatchKeyEvent(Gamepads.key(dev, action, keyCode));
    }

    /** Calls as the runner does, from its game thread, and returns the result. */
    private static double onGameThread(DoubleSupplier call) throws InterruptedException {
        // The array carries the result out of the lambda. join orders the write before the read.
        double[] result = new double[1];
        Thread game = new Thread(() -> result[0] = call.getAsDouble());
        game.start();
        game.join();
        return result[0];
    }

    private static List<Object> registeredListeners() {
        List<Object> listeners = new ArrayList<>();
        // Reaches into InputManagerGlobal's private list by reflection. Each entry is a delegate
        // whose mListener field holds the registered listener, so the returned list shows which
        // objects are registered.
        for (Object delegate : (List<?>) ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDeviceListeners")) {
            listeners.add(ReflectionHelpers.getField(delegate, "mListener"));
        }
        return listeners;
    }

    // One test a job.

    @Test
    public void vibrateOnceVibratesForTheDuration() {
        ext.VibrateOnce(250, 0.5);
        assertEquals(250, vibratedMs());
    }

    @Test
    public void openUrlStartsAViewIntentInANewTask() {
        assertEquals(1.0, ext.iosOpenURL("https://example.com/a"), 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/a", started.getDataString());
        // The flag is tested as a bit within the flags mask, because other flags may be set too.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void gameEndQueuesTheCloseOnTheUiThread() throws Exception {
        assertEquals(1.0, onGameThread(ext::iosGameEnd), 0);
        // The main looper is not run, so System.exit never runs inside the test JVM.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void controllerConnectsOncePressed() throws Exception {
        // This is called from the game thread, and registration is checked only after idling the
        // main looper.
        assertEquals(0.0, onGameThread(ext::isControllerConnected), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(registeredListeners().contains(ext));
        press(pad, DOWN, KeyEvent.KEYCODE_BUTTON_X);
        assertEquals(1.0, onGameThread(ext::isControllerConnected), 0);
    }

    @Test
    public void buttonsReadWhileHeld() {
        press(pad, DOWN, KeyEvent.KEYCODE_BUTTON_A);
        // Per the example's labels, code 8 is button A. It reads 1 while A is held and 0 after the
        // key-up.
        assertEquals(1.0, ext.getControllerValue(8), 0);
        press(pad, UP, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(0.0, ext.getControllerValue(8), 0);
    }

    @Test
    public void sticksTriggersAndHatRead() {
        // A false return leaves the motion event unconsumed. A tolerance of 1e-6 is needed because
        // float values such as 0.7f widen to doubles like 0.699999988.
        assertFalse(ext.dispatchGenericMotionEvent(Gamepads.motion(pad, MotionEvent.AXIS_X, 0.5f,
                MotionEvent.AXIS_Z, -0.4f, MotionEvent.AXIS_RTRIGGER, 0.7f, MotionEvent.AXIS_HAT_X, 1f)));
        assertEquals(0.5, ext.getControllerValue(0), 1e-6);
        assertEquals(-0.4, ext.getControllerValue(2), 1e-6);
        assertEquals(0.7, ext.getControllerValue(5), 1e-6);
        // HAT_X of 1 is read as 1.0 on code 17, and an exact 1.0 needs no tolerance.
        assertEquals(1.0, ext.getControllerValue(17), 0);
    }

    @Test
    public void shutdownClearsStateAndUnregisters() throws Exception {
        press(pad, DOWN, KeyEvent.KEYCODE_BUTTON_A);
        // Shutdown runs from the game thread. The held A clears at once, while listener removal
        // waits until the main looper is idled.
        onGameThread(() -> {
            ext.ControllerShutdown();
            return 0;
        });
        assertEquals(0.0, ext.getControllerValue(8), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(registeredListeners().contains(ext));
        // This call comes from the test's own thread, and the listener reappears without any
        // idling.
        ext.isControllerConnected();
        assertTrue(registeredListeners().contains(ext));
    }

    // The rules the jobs rest on.

    @Test
    public void vibrateClampsDurationAndStrength() {
        // Zero duration and zero strength still give 1 ms. At 20000 ms and strength 2 the duration
        // is held to 10000 ms.
        ext.VibrateOnce(0, 0);
        assertEquals(1, vibratedMs());
        ext.VibrateOnce(20000, 2);
        assertEquals(10000, vibratedMs());
    }

    @Test
    public void withoutAnActivityNothingHappens() {
        // Clearing the static that onCreate set leaves no activity. Each job then returns 0,
        // nothing vibrates and no listener is registered.
        RunnerActivity.CurrentActivity = null;
        ext.VibrateOnce(250, 1);
        assertEquals(0, vibratedMs());
        assertEquals(0.0, ext.iosOpenURL("https://example.com/"), 0);
        assertEquals(0.0, ext.iosGameEnd(), 0);
        assertEquals(0.0, ext.isControllerConnected(), 0);
        assertFalse(registeredListeners().contains(ext));
    }

    @Test
    public void openUrlFailsOnEmptyInputOrWhenNothingHandlesIt() {
        assertEquals(0.0, ext.iosOpenURL(null), 0);
        assertEquals(0.0, ext.iosOpenURL(""), 0);
        // With checkActivities on, the shadow's startActivity throws when no activity resolves the
        // intent, and iosOpenURL is expected to return 0.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(0.0, ext.iosOpenURL("https://example.com/"), 0);
    }

    private boolean accepted(InputDevice dev) {
        // A new instance carries no earlier state. Acceptance means that one A press makes the pad
        // count as connected.
        Vibrate fresh = new Vibrate();
        fresh.dispatchKeyEvent(Gamepads.key(dev, DOWN, KeyEvent.KEYCODE_BUTTON_A));
        return fresh.isControllerConnected() == 1.0;
    }

    @Test
    public void onlyGamepadsAreAccepted() {
        // Besides pad itself, each device checked below is turned down except keysOnly. The
        // rejected ones differ from an accepted pad by a negative id, their name, keyboard-only
        // sources or their descriptor.
        assertFalse(accepted(Gamepads.add(-5, "Virtual", Gamepads.PAD, MotionEvent.AXIS_X)));
        assertFalse(accepted(Gamepads.add(6, "Touchscreen pad", Gamepads.PAD, MotionEvent.AXIS_X)));
        assertFalse(accepted(Gamepads.add(7, "Side Sensor", Gamepads.PAD, MotionEvent.AXIS_X)));
        assertFalse(accepted(Gamepads.add(8, "Keyboard", InputDevice.SOURCE_KEYBOARD, MotionEvent.AXIS_X)));
        InputDevice fingerprint = new InputDevice.Builder().setId(9).setName("Reader")
                .setDescriptor("uinput-fpc").setSources(Gamepads.PAD).addMotionRange(
                        MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f).build();
        Gamepads.inputManager().addInputDevice(fingerprint);
        assertFalse(accepted(fingerprint));

        // A gamepad-source device with no axes and no keys is refused. The same device with the
        // START key registered is accepted.
        InputDevice noKeys = Gamepads.add(10, "Buttons", InputDevice.SOURCE_GAMEPAD);
        assertFalse(accepted(noKeys));
        InputDevice keysOnly = Gamepads.add(11, "Buttons", InputDevice.SOURCE_GAMEPAD);
        Gamepads.inputManager().addInputDeviceKeys(11, new int[] {KeyEvent.KEYCODE_BUTTON_START});
        assertTrue(accepted(keysOnly));
        assertTrue(accepted(pad));
    }

    @Test
    public void motionActivatesOnlyAboveThreshold() {
        // A trigger at 0.19 leaves the pad unactivated. A hat value of -0.2, magnitude 0.2,
        // activates it.
        ext.dispatchGenericMotionEvent(Gamepads.motion(pad, MotionEvent.AXIS_LTRIGGER, 0.19f));
        assertEquals(0.0, ext.isControllerConnected(), 0);
        ext.dispatchGenericMotionEvent(Gamepads.motion(pad, MotionEvent.AXIS_HAT_Y, -0.2f));
        assertEquals(1.0, ext.isControllerConnected(), 0);
    }

    @Test
    public void anotherPadTakesOverOnlyWhileTheCurrentIsUnactivated() {
        InputDevice other = Gamepads.add(6, "Other", Gamepads.PAD, Gamepads.STICKS);
        // The first call selects a current pad, so the motions below have one to compare against.
        ext.isControllerConnected();
        ext.dispatchGenericMotionEvent(Gamepads.motion(pad, MotionEvent.AXIS_X, 0.15f));
        // Neither a key up nor a motion below the threshold takes over, which would clear 0.15.
        press(other, UP, KeyEvent.KEYCODE_BUTTON_B);
        ext.dispatchGenericMotionEvent(Gamepads.motion(other, MotionEvent.AXIS_X, 0.12f));
        // Pressing A activates pad while it still holds the X value of 0.15.
        press(pad, DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(0.15, ext.getControllerValue(0), 1e-6);

        // Now that pad is activated, a press from the other device is not read on code 9, and its
        // 0.9 motion does not replace 0.15.
        press(other, DOWN, KeyEvent.KEYCODE_BUTTON_B);
        ext.dispatchGenericMotionEvent(Gamepads.motion(other, MotionEvent.AXIS_X, 0.9f));
        assertEquals(0.0, ext.getControllerValue(9), 0);
        assertEquals(0.15, ext.getControllerValue(0), 1e-6);

        // A new instance selects the first pad, unactivated, and a motion above the threshold takes over.
        ext = new Vibrate();
        ext.isControllerConnected();
        ext.dispatchGenericMotionEvent(Gamepads.motion(other, MotionEvent.AXIS_X, 0.9f));
        assertEquals(0.9, ext.getControllerValue(0), 1e-6);
    }

    @Test
    public void deviceChangesAreFollowed() {
        press(pad, DOWN, KeyEvent.KEYCODE_BUTTON_A);
        // After the removal callback for id 5, presses from pad are ignored until
        // onInputDeviceAdded(5) brings it back.
        ext.onInputDeviceRemoved(5);
        assertEquals(0.0, ext.isControllerConnected(), 0);
        press(pad, DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(0.0, ext.isControllerConnected(), 0);
        ext.onInputDeviceAdded(5);
        press(pad, DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(1.0, ext.isControllerConnected(), 0);

        // A device that vanishes without a callback is noticed at the next check, a second later.
        Gamepads.inputManager().removeInputDevice(5);
        // At 999 ms the removed device still counts as connected. One more millisecond reaches the
        // one-second check, and it drops.
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        assertEquals(1.0, ext.isControllerConnected(), 0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertEquals(0.0, ext.isControllerConnected(), 0);

        // A device that stops being a gamepad is dropped.
        InputDevice second = Gamepads.add(6, "Second", Gamepads.PAD, Gamepads.STICKS);
        ext.onInputDeviceAdded(6);
        press(second, DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(1.0, ext.isControllerConnected(), 0);
        Gamepads.inputManager().removeInputDevice(6);
        Gamepads.add(6, "Second touchpad", Gamepads.PAD, Gamepads.STICKS);
        // The device under id 6 now has a name containing "touchpad". On the change callback it is
        // checked again and dropped.
        ext.onInputDeviceChanged(6);
        assertEquals(0.0, ext.isControllerConnected(), 0);
    }

    @Test
    public void dpadReleaseFallsBackToTheOppositeDirection() {
        // Holding down and then up reads -1. Releasing up falls back to the still-held down for
        // +1, and releasing both reads 0.
        press(pad, DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        press(pad, DOWN, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(-1.0, ext.getControllerValue(13), 0);
        press(pad, UP, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1.0, ext.getControllerValue(13), 0);
        press(pad, UP, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0.0, ext.getControllerValue(13), 0);
    }

    @Test
    public void dpadKeysStayHeldThroughMotionFromADeviceWithoutHat() {
        // This device has only X and Y, so it has no hat axes that a motion could use to override
        // the keys.
        InputDevice keyPad = Gamepads.add(6, "Key pad", Gamepads.PAD, MotionEvent.AXIS_X, MotionEvent.AXIS_Y);
        press(keyPad, DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        ext.dispatchGenericMotionEvent(Gamepads.motion(keyPad, MotionEvent.AXIS_X, 0.5f));
        assertEquals(-1.0, ext.getControllerValue(12), 0);
        // Code 32783 is also expected to read 1.0 while the left key stays held through the
        // motion.
        assertEquals(1.0, ext.getControllerValue(32783), 0);
    }

    @Test
    public void sticksUseTheFlatZoneAndFallBackToRxRy() {
        InputDevice rxPad = Gamepads.add(6, "Rx pad", Gamepads.PAD, MotionEvent.AXIS_X, MotionEvent.AXIS_RX, MotionEvent.AXIS_RY);
        // This device has no Z or RZ axis, so the right stick is expected to read from RX and RY.
        // An X value of 0.08 lies inside the flat zone of 0.1 and reads 0.
        ext.dispatchGenericMotionEvent(Gamepads.motion(rxPad, MotionEvent.AXIS_X, 0.08f,
                MotionEvent.AXIS_RX, 0.5f, MotionEvent.AXIS_RY, -0.3f));
        assertEquals(0.0, ext.getControllerValue(0), 0);
        assertEquals(0.5, ext.getControllerValue(2), 1e-6);
        assertEquals(-0.3, ext.getControllerValue(3), 1e-6);
    }

    @Test
    public void triggersRemapNegativeRangesAndFallBackToBrakeAndGas() {
        InputDevice car = Gamepads.add(6, "Wheel", Gamepads.PAD, MotionEvent.AXIS_LTRIGGER,
                MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS);
        ext.dispatchGenericMotionEvent(Gamepads.motion(car, MotionEvent.AXIS_LTRIGGER, -0.6f,
                MotionEvent.AXIS_GAS, 0.5f));
        // 0.2 is consistent with mapping the -1..1 range onto 0..1: (-0.6 + 1) / 2 = 0.2.
        assertEquals(0.2, ext.getControllerValue(4), 1e-6);
        // The expected 0.5 equals the GAS value the event sets.
        assertEquals(0.5, ext.getControllerValue(5), 1e-6);
    }

    @Test
    public void secondReadingCodesReadTheSameFields() {
        press(pad, DOWN, KeyEvent.KEYCODE_BUTTON_L1);
        press(pad, DOWN, KeyEvent.KEYCODE_BUTTON_START);
        ext.dispatchGenericMotionEvent(Gamepads.motion(pad, MotionEvent.AXIS_Y, 0.5f, MotionEvent.AXIS_LTRIGGER, 0.6f));
        // Each expected value can come from only one input here: 0.5 from AXIS_Y, 0.6 from the
        // left trigger, and 1.0 from the two held buttons. Code 22 reads 0.
        assertEquals(0.5, ext.getControllerValue(31058), 1e-6);
        assertEquals(1.0, ext.getControllerValue(32773), 0);
        assertEquals(0.6, ext.getControllerValue(32775), 1e-6);
        assertEquals(1.0, ext.getControllerValue(32778), 0);
        assertEquals(0.0, ext.getControllerValue(22), 0);
    }

    @Test
    public void aNewerInstanceTakesOverTheListener() {
        ext.isControllerConnected();
        Vibrate newer = new Vibrate();
        newer.isControllerConnected();
        // Registering the newer instance replaces the older one, so the list holds only newer.
        assertEquals(List.of(newer), registeredListeners());
        ext.ControllerShutdown();
        // Shutting down the older instance leaves newer's registration in place, and only newer's
        // own shutdown empties the list.
        assertEquals(List.of(newer), registeredListeners());
        newer.ControllerShutdown();
        assertEquals(List.of(), registeredListeners());
    }
}

/*
 * Connects a caller that polls through public methods returning doubles to the device's vibrator,
 * URL handling, app exit and gamepad input. Gamepad tracking starts on the first call to
 * isControllerConnected or getControllerValue: ensureListener registers this instance on the main
 * thread as the single process-wide InputDeviceListener, recorded in static fields under a lock.
 * Key and motion dispatch callbacks copy the latest button, stick, trigger and D-pad values into
 * volatile fields that the poll methods read. One device at a time is the active one, and it
 * reports as connected only after a button press or a motion past the activation threshold. Until
 * then, another gamepad can take its place.
 */
package com.zalvatec.hotlinemiamireduxredux;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Locale;

/**
 * The instance is itself the InputDeviceListener, so registration, unregistration and the identity
 * checks on registeredListener all compare against this object.
 */
public class Vibrate extends ExtensionBase implements InputManager.InputDeviceListener {
    private static final String TAG = "yoyo";
    /**
     * Magnitude above which a stick, hat or trigger value counts as deliberate input; for example,
     * a stick resting at 0.15 neither activates a device nor lets it take over, while 0.2 does
     * both.
     */
    private static final float ACTIVATION_THRESHOLD = 0.19f;
    /**
     * Values within 0.0001 of zero are treated as zero when choosing between the right-stick axis
     * pairs and when falling back from one trigger axis to the other.
     */
    private static final float EPS = 0.0001f;
    /**
     * Minimum gap between existence checks in validateActiveDeviceOccasionally, so polling
     * isControllerConnected every frame costs at most one device lookup per second.
     */
    private static final long DEVICE_CHECK_INTERVAL_MS = 1000L;

    /**
     * Fallback test in isGamepadDevice for devices that report none of the checked axes; having
     * any one of these keys is enough.
     */
    private static final int[] GAMEPAD_KEYS = {
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_L1,
            KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_START,
            KeyEvent.KEYCODE_DPAD_UP
    };

    /**
     * Used both to post registration and unregistration and as the handler passed when
     * registering, so device added/removed/changed callbacks run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Guards changes to the two static fields below as a pair; registeredListener is also read
     * without the lock as a quick "already registered" check.
     */
    private static final Object LISTENER_LOCK = new Object();
    private static volatile InputManager registeredInputManager;
    private static volatile Vibrate registeredListener;

    // 活跃手柄实例字段
    private volatile int activeDeviceId = -1;
    /**
     * Selection alone is not enough to report a controller; this turns true only on a key press or
     * on motion past ACTIVATION_THRESHOLD, and every new selection resets it to false.
     */
    private volatile boolean activeDeviceActivated = false;
    private volatile AxisProfile activeAxisProfile;
    /**
     * Single-entry cache for one non-active device id: whether it was classified as a gamepad and
     * its axis profile, so repeated events from it skip isGamepadDevice; invalidateProbe clears
     * it.
     */
    private volatile int probeDeviceId = -1;
    private volatile boolean probeDeviceIsGamepad = false;
    private volatile AxisProfile probeAxisProfile;
    /**
     * True while a registration runnable is pending, so polls from a background thread do not post
     * duplicate registrations.
     */
    private volatile boolean listenerRegistering = false;
    private volatile long lastDeviceCheckMs = 0L;
    /**
     * Events from this id are dropped by both dispatch methods until onInputDeviceAdded reports
     * the same id again.
     */
    private volatile int removedDeviceId = -1;

    /**
     * Sticks hold raw values with the flat zone zeroed, triggers hold 0..1, and buttons hold 0 or
     * 1; dpx/dpy hold -1/0/1 from D-pad keys or raw hat values, and resetStateValues zeroes all of
     * them whenever the active device changes.
     */
    private volatile float lx;
    private volatile float ly;
    private volatile float rx;
    private volatile float ry;
    private volatile float l2;
    private volatile float r2;
    private volatile float l1;
    private volatile float r1;
    private volatile float a;
    private volatile float b;
    private volatile float x;
    private volatile float y;
    private volatile float dpadUp;
    private volatile float dpadDown;
    private volatile float dpadLeft;
    private volatile float dpadRight;
    private volatile float options;
    private volatile float menu;
    private volatile float l3;
    private volatile float r3;
    private volatile float dpx;
    private volatile float dpy;

    /**
     * Does nothing without a current activity or vibrator service; before API 26 only the duration
     * is used, because amplitude control needs VibrationEffect.
     */
    public void VibrateOnce(double durationMs, double strengthNorm01) {
        Activity act = RunnerActivity.CurrentActivity;
        if (act == null) return;
        Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) return;

        // Duration is clamped to 1..10000 ms; strength is scaled to 1..255, e.g. 0.5 → 127.5 →
        // cast to 127, and 0 still yields 1 because createOneShot rejects an amplitude of 0.
        long duration = (long) clamp(durationMs, 1, 10000);
        int amplitude = (int) clamp(strengthNorm01 * 255.0, 1, 255);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(duration, amplitude));
        } else {
            v.vibrate(duration);
        }
    }

    /**
     * Returns 1.0 once a view intent for the URI has been started, and 0.0 for a null or empty
     * url, no current activity, or any exception such as no app handling the URI.
     */
    public double iosOpenURL(String url) {
        try {
            if (url == null || url.length() == 0) return 0.0;
            Activity act = RunnerActivity.CurrentActivity;
            if (act == null) return 0.0;

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
            return 1.0;
        } catch (Exception e) {
            Log.w(TAG, "[Vibrate] iosOpenURL failed", e);
            return 0.0;
        }
    }

    /**
     * Returns 1.0 as soon as the work is posted to the UI thread, not when it finishes; failures
     * inside the runnable are swallowed, and System.exit runs even if finishing the activity
     * threw.
     */
    public double iosGameEnd() {
        try {
            final Activity act = RunnerActivity.CurrentActivity;
            if (act == null) return 0.0;

            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // finishAndRemoveTask also drops the task from the recent-apps list; older
                        // platforms only finish the activity.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            act.finishAndRemoveTask();
                        } else {
                            act.finish();
                        }
                    } catch (Exception ignored) {}
                    try {
                        System.exit(0);
                    } catch (Exception ignored) {}
                }
            });
            return 1.0;
        } catch (Exception e) {
            Log.w(TAG, "[Vibrate] iosGameEnd failed", e);
            return 0.0;
        }
    }

    /**
     * The first call may return 0.0 even with a gamepad present, because registration and the
     * initial device scan can be posted to the main thread and run later.
     */
    public double isControllerConnected() {
        ensureListener();
        validateActiveDeviceOccasionally();
        return (activeDeviceId != -1 && activeDeviceActivated) ? 1.0 : 0.0;
    }

    /**
     * readingType is truncated to int and most fields answer to two codes, e.g. both 8 and 32769
     * return a; the pairing is not uniform (4 returns l2 but 32773 returns l1), unknown codes
     * return 0.0, and everything is 0.0 until the active device is activated.
     */
    public double getControllerValue(double readingType) {
        ensureListener();
        if (activeDeviceId == -1 || !activeDeviceActivated) return 0.0;

        int r = (int) readingType;
        switch (r) {
            case 0:
            case 31057: return lx;
            case 1:
            case 31058: return ly;
            case 2:
            case 31059: return rx;
            case 3:
            case 31060: return ry;
            case 4: return l2;
            case 5: return r2;
            case 6: return l1;
            case 7: return r1;
            case 8:
            case 32769: return a;
            case 9:
            case 32770: return b;
            case 10:
            case 32771: return x;
            case 11:
            case 32772: return y;
            case 12: return dpx;
            case 13: return dpy;
            case 14:
            case 32781: return dpadUp;
            case 15:
            case 32782: return dpadDown;
            case 16:
            case 32783: return dpadLeft;
            case 17:
            case 32784: return dpadRight;
            case 18:
            case 32778: return menu;
            case 19:
            case 32777: return options;
            case 20:
            case 32779: return l3;
            case 21:
            case 32780: return r3;
            case 32773: return l1;
            case 32774: return r1;
            case 32775: return l2;
            case 32776: return r2;
            default: return 0.0;
        }
    }

    /**
     * Device state is cleared at once on the calling thread, but unregistration runs on the main
     * thread and only if this instance is still the registered one, so a stale instance cannot
     * remove another instance's listener; a later poll registers again.
     */
    public void ControllerShutdown() {
        clearActiveDevice();
        invalidateProbe(-1);
        Runnable unregister = new Runnable() {
            @Override
            public void run() {
                synchronized (LISTENER_LOCK) {
                    if (registeredListener != Vibrate.this) return;
                    if (registeredInputManager != null) {
                        try {
                            registeredInputManager.unregisterInputDeviceListener(Vibrate.this);
                        } catch (RuntimeException e) {
                            Log.w(TAG, "[Vibrate] listener unregister failed", e);
                        }
                    }
                    registeredListener = null;
                    registeredInputManager = null;
                }
                listenerRegistering = false;
                Log.i(TAG, "[Vibrate] InputDeviceListener unregistered");
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            unregister.run();
        } else {
            MAIN.post(unregister);
        }
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        // A device re-added with the same id lifts the block set in onInputDeviceRemoved.
        if (deviceId == removedDeviceId) {
            removedDeviceId = -1;
        }
        InputDevice dev = InputDevice.getDevice(deviceId);
        if (!isGamepadDevice(dev)) return;
        Log.i(TAG, "[Vibrate] gamepad added id=" + deviceId);
        // Auto-selection only fills an empty slot; a selected device keeps it even if not yet
        // activated.
        if (activeDeviceId == -1) {
            selectCandidateDevice(deviceId, null);
        }
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        Log.i(TAG, "[Vibrate] device removed id=" + deviceId + " activeDeviceId=" + activeDeviceId + " activated=" + activeDeviceActivated);
        // Recorded before clearing, so events still queued for the removed device are ignored by
        // both dispatch methods.
        removedDeviceId = deviceId;
        invalidateProbe(deviceId);
        if (deviceId == activeDeviceId) {
            clearActiveDevice();
        }
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        invalidateProbe(deviceId);
        if (deviceId != activeDeviceId) return;

        // Dropping the cached profile makes the next motion event rebuild ranges from the changed
        // device; if it no longer counts as a gamepad, another one is looked for, otherwise the
        // next existence check is pushed back by a full interval.
        activeAxisProfile = null;
        InputDevice dev = InputDevice.getDevice(deviceId);
        if (dev == null || !isGamepadDevice(dev)) {
            clearActiveDevice();
            scanAndPickCandidateIfNeeded();
        } else {
            lastDeviceCheckMs = SystemClock.uptimeMillis();
        }
    }

    /**
     * Returns true only for mapped keys from the active device, which consumes them. Another
     * device takes over only on a key-down while the active device is not yet activated, and only
     * if it classifies as a gamepad. Since selectCandidateDevice zeroes all values, the take-over
     * press is then recorded and activates the new device.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int deviceId = event.getDeviceId();
        int action = event.getAction();

        if (deviceId == removedDeviceId) return false;

        if (deviceId != activeDeviceId) {
            if (activeDeviceId != -1 && activeDeviceActivated) return false;
            if (action != KeyEvent.ACTION_DOWN) return false;

            InputDevice dev = event.getDevice();
            if (dev == null) dev = InputDevice.getDevice(deviceId);
            if (!isProbeGamepad(dev)) return false;

            selectCandidateDevice(deviceId, null);
        }

        // Any key-down from the active device activates it, including key codes the switch below
        // does not map.
        boolean pressed = action == KeyEvent.ACTION_DOWN;
        float v = pressed ? 1.0f : 0.0f;
        if (pressed && !activeDeviceActivated) {
            activeDeviceActivated = true;
            Log.i(TAG, "[Vibrate] active gamepad activated by button press (ID=" + deviceId + ")");
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_A:
                a = v;
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
                b = v;
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
                x = v;
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
                y = v;
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
                l1 = v;
                return true;
            case KeyEvent.KEYCODE_BUTTON_R1:
                r1 = v;
                return true;
            // For each D-pad axis the most recent press wins, and on release the axis falls back
            // to the opposite direction if that one is still held; e.g. hold down (dpy=1), press
            // up (dpy=-1), release up → dpadDown is 1, so dpy returns to 1.
            case KeyEvent.KEYCODE_DPAD_UP:
                dpadUp = v;
                if (pressed) dpy = -1.0f;
                else if (dpadDown > 0.5f) dpy = 1.0f;
                else dpy = 0.0f;
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                dpadDown = v;
                if (pressed) dpy = 1.0f;
                else if (dpadUp > 0.5f) dpy = -1.0f;
                else dpy = 0.0f;
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                dpadLeft = v;
                if (pressed) dpx = -1.0f;
                else if (dpadRight > 0.5f) dpx = 1.0f;
                else dpx = 0.0f;
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                dpadRight = v;
                if (pressed) dpx = 1.0f;
                else if (dpadLeft > 0.5f) dpx = -1.0f;
                else dpx = 0.0f;
                return true;
            // START and MENU both drive menu, while SELECT, MODE and BACK all drive options;
            // returning true consumes them, BACK included.
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_MENU:
                menu = v;
                return true;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_MODE:
            case KeyEvent.KEYCODE_BACK:
                options = v;
                return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                l3 = v;
                return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                r3 = v;
                return true;
        }
        // Keys outside the switch are not consumed, so normal handling still sees them.
        return false;
    }

    /**
     * Always returns false, so motion events keep propagating. A non-active device is considered
     * only while the active device is not activated. If a candidate is already selected, the
     * newcomer must pass the activation threshold to replace it; with no candidate, any motion
     * from a gamepad selects it, and the probe-built axis profile is handed over for reuse.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        int source = event.getSource();
        // Full-mask comparisons are needed because these source constants include class bits
        // shared with other sources, such as keyboards, so a plain non-zero AND would match more
        // devices.
        if ((source & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK &&
            (source & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD) {
            return false;
        }

        int deviceId = event.getDeviceId();
        if (deviceId == removedDeviceId) return false;

        InputDevice dev = event.getDevice();
        if (dev == null) return false;

        boolean isActive = deviceId == activeDeviceId;
        if (!isActive) {
            if (activeDeviceId != -1 && activeDeviceActivated) return false;
            if (!isProbeGamepad(dev)) return false;
        }

        // Profiles are cached per device id and source, separately for the active device and the
        // probed one, so ranges are not re-queried on every event.
        AxisProfile axes = isActive ? getActiveAxisProfile(dev, source) : getProbeAxisProfile(dev, source);
        float lxRaw = getCenteredAxis(event, axes.x, MotionEvent.AXIS_X);
        float lyRaw = getCenteredAxis(event, axes.y, MotionEvent.AXIS_Y);
        float rxRaw = getCenteredAxis(event, axes.z, MotionEvent.AXIS_Z);
        float ryRaw = getCenteredAxis(event, axes.rz, MotionEvent.AXIS_RZ);
        float rxAlt = getCenteredAxis(event, axes.rx, MotionEvent.AXIS_RX);
        float ryAlt = getCenteredAxis(event, axes.ry, MotionEvent.AXIS_RY);
        // Z/RZ take precedence whenever they are outside EPS; otherwise the RX/RY values feed
        // rx/ry, so whichever pair the device moves is what the caller reads.
        if (Math.abs(rxRaw) > EPS) rxAlt = rxRaw;
        if (Math.abs(ryRaw) > EPS) ryAlt = ryRaw;
        float hatX = getAxis(event, axes.hatX, MotionEvent.AXIS_HAT_X);
        float hatY = getAxis(event, axes.hatY, MotionEvent.AXIS_HAT_Y);
        // LTRIGGER/RTRIGGER are read first, and BRAKE/GAS are used when the primary axis sits at
        // zero.
        float leftTrigger = getTrigger(event, axes.lTrigger, MotionEvent.AXIS_LTRIGGER, axes.brake, MotionEvent.AXIS_BRAKE);
        float rightTrigger = getTrigger(event, axes.rTrigger, MotionEvent.AXIS_RTRIGGER, axes.gas, MotionEvent.AXIS_GAS);

        // Triggers are compared without abs because getTrigger already returns 0..1.
        boolean hasInput = Math.abs(lxRaw) > ACTIVATION_THRESHOLD ||
                           Math.abs(lyRaw) > ACTIVATION_THRESHOLD ||
                           Math.abs(rxAlt) > ACTIVATION_THRESHOLD ||
                           Math.abs(ryAlt) > ACTIVATION_THRESHOLD ||
                           leftTrigger > ACTIVATION_THRESHOLD ||
                           rightTrigger > ACTIVATION_THRESHOLD ||
                           Math.abs(hatX) > ACTIVATION_THRESHOLD ||
                           Math.abs(hatY) > ACTIVATION_THRESHOLD;

        if (!isActive) {
            // Example: a candidate is selected but not activated and a second pad sends a stick
            // value of 0.1 → ignored; 0.3 → it becomes the candidate.
            if (activeDeviceId != -1 && !hasInput) return false;
            selectCandidateDevice(deviceId, axes);
        }

        // Values are written after any selection above, because selectCandidateDevice zeroes them.
        lx = lxRaw;
        ly = lyRaw;
        rx = rxAlt;
        ry = ryAlt;
        // On a device with hat axes, hat values above 0.5 in magnitude become D-pad buttons and
        // overwrite the key-based D-pad state; without them, the key-based state is kept.
        if (axes.hatY != null) {
            dpy = hatY;
            dpadUp = hatY < -0.5f ? 1.0f : 0.0f;
            dpadDown = hatY > 0.5f ? 1.0f : 0.0f;
        }
        if (axes.hatX != null) {
            dpx = hatX;
            dpadLeft = hatX < -0.5f ? 1.0f : 0.0f;
            dpadRight = hatX > 0.5f ? 1.0f : 0.0f;
        }

        l2 = leftTrigger;
        r2 = rightTrigger;

        if (!activeDeviceActivated && hasInput) {
            activeDeviceActivated = true;
            Log.i(TAG, "[Vibrate] active gamepad activated by stick/trigger motion (ID=" + deviceId + ")");
        }

        return false;
    }

    /**
     * Quick exits cover an instance that is already registered and a registration that is still
     * pending. Registration runs on the main thread. Under the lock it removes any other
     * instance's listener before adding this one, so only one instance receives device callbacks.
     * It then scans for gamepads connected before registration, because the listener reports only
     * later changes.
     */
    private void ensureListener() {
        if (registeredListener == this) return;
        if (listenerRegistering) return;

        Activity act = RunnerActivity.CurrentActivity;
        if (act == null) return;

        // The application context is preferred, with the activity as fallback when it is null.
        final Context context = act.getApplicationContext();

        final InputManager inputManager = (InputManager) (context != null ? context : act).getSystemService(Context.INPUT_SERVICE);
        if (inputManager == null) return;

        // Set before posting; cleared in the runnable's finally block, or right away if the post
        // is refused.
        listenerRegistering = true;
        Runnable register = new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (LISTENER_LOCK) {
                        if (registeredListener == Vibrate.this) {
                            listenerRegistering = false;
                            return;
                        }
                        // A previous instance's listener is removed here; a failure is only
                        // logged, and registration of this instance goes ahead.
                        if (registeredListener != null && registeredInputManager != null) {
                            try {
                                registeredInputManager.unregisterInputDeviceListener(registeredListener);
                            } catch (RuntimeException e) {
                                Log.w(TAG, "[Vibrate] stale listener unregister failed", e);
                            }
                        }
                        inputManager.registerInputDeviceListener(Vibrate.this, MAIN);
                        registeredInputManager = inputManager;
                        registeredListener = Vibrate.this;
                    }
                    Log.i(TAG, "[Vibrate] InputDeviceListener registered");
                    // Runs outside the lock, since it does not touch the static registration
                    // fields.
                    scanAndPickCandidateIfNeeded();
                } finally {
                    listenerRegistering = false;
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            register.run();
        } else if (!MAIN.post(register)) {
            listenerRegistering = false;
        }
    }

    /**
     * Takes the first gamepad in getDeviceIds order, only as an unactivated candidate, and does
     * nothing while a device is selected.
     */
    private void scanAndPickCandidateIfNeeded() {
        if (activeDeviceId != -1) return;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            if (!isGamepadDevice(dev)) continue;
            selectCandidateDevice(id, null);
            Log.i(TAG, "[Vibrate] active gamepad candidate id=" + id);
            break;
        }
    }

    /**
     * Activated is cleared and the id set to -1 before the values are zeroed, and the new id is
     * stored last, so the new id is never paired with the old device's values. A null axes
     * argument is allowed; the profile is then built on the first motion event.
     */
    private void selectCandidateDevice(int deviceId, AxisProfile axes) {
        activeDeviceActivated = false;
        activeDeviceId = -1;
        resetStateValues();
        activeAxisProfile = axes;
        lastDeviceCheckMs = SystemClock.uptimeMillis();
        // The probe cache is dropped if it held this device, since the device now uses the active
        // profile instead.
        activeDeviceId = deviceId;
        invalidateProbe(deviceId);
    }

    /**
     * lastDeviceCheckMs of 0 makes the next validation check run at once if a device is selected
     * later without a timestamp.
     */
    private void clearActiveDevice() {
        activeDeviceActivated = false;
        activeDeviceId = -1;
        activeAxisProfile = null;
        lastDeviceCheckMs = 0L;
        resetStateValues();
    }

    /**
     * Example: with the last check at 5000 ms, a poll at 5600 is skipped and one at 6000 looks the
     * device up again.
     */
    private void validateActiveDeviceOccasionally() {
        int activeId = activeDeviceId;
        if (activeId == -1) return;

        long now = SystemClock.uptimeMillis();
        if (now - lastDeviceCheckMs < DEVICE_CHECK_INTERVAL_MS) return;
        lastDeviceCheckMs = now;

        InputDevice dev = InputDevice.getDevice(activeId);
        if (dev != null) return;
        // The id is compared again because a main-thread callback may have selected a different
        // device after the snapshot above; only the snapshotted device is cleared.
        if (activeId == activeDeviceId) {
            clearActiveDevice();
            scanAndPickCandidateIfNeeded();
        }
    }

    /**
     * A different id replaces the single cache entry and discards the probe axis profile, which
     * belonged to the previous device.
     */
    private boolean isProbeGamepad(InputDevice dev) {
        if (dev == null) return false;
        int deviceId = dev.getId();
        if (deviceId == probeDeviceId) {
            return probeDeviceIsGamepad;
        }

        boolean result = isGamepadDevice(dev);
        probeAxisProfile = null;
        probeDeviceIsGamepad = result;
        probeDeviceId = deviceId;
        return result;
    }

    /**
     * Rejects virtual devices and any whose name or descriptor contains one of the listed
     * substrings, compared in lower case with Locale.ROOT so the result does not depend on the
     * default locale. It then requires joystick or gamepad source bits, accepts a device with any
     * of twelve axes, and otherwise accepts one with any of GAMEPAD_KEYS.
     */
    private boolean isGamepadDevice(InputDevice dev) {
        if (dev == null || dev.isVirtual()) return false;

        String name = dev.getName();
        String descriptor = dev.getDescriptor();
        if (name != null) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.contains("uinput-fpc")) return false;
            if (lower.contains("fingerprint")) return false;
            if (lower.contains("touchscreen")) return false;
            if (lower.contains("touch")) return false;
            if (lower.contains("sensor")) return false;
        }
        if (descriptor != null && descriptor.toLowerCase(Locale.ROOT).contains("uinput-fpc")) {
            return false;
        }

        int sources = dev.getSources();
        if ((sources & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK &&
            (sources & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD) {
            return false;
        }
        // getMotionRange without a source matches the axis on any of the device's sources.
        if (dev.getMotionRange(MotionEvent.AXIS_X) != null ||
            dev.getMotionRange(MotionEvent.AXIS_Y) != null ||
            dev.getMotionRange(MotionEvent.AXIS_Z) != null ||
            dev.getMotionRange(MotionEvent.AXIS_RZ) != null ||
            dev.getMotionRange(MotionEvent.AXIS_RX) != null ||
            dev.getMotionRange(MotionEvent.AXIS_RY) != null ||
            dev.getMotionRange(MotionEvent.AXIS_HAT_X) != null ||
            dev.getMotionRange(MotionEvent.AXIS_HAT_Y) != null ||
            dev.getMotionRange(MotionEvent.AXIS_LTRIGGER) != null ||
            dev.getMotionRange(MotionEvent.AXIS_RTRIGGER) != null ||
            dev.getMotionRange(MotionEvent.AXIS_BRAKE) != null ||
            dev.getMotionRange(MotionEvent.AXIS_GAS) != null) {
            return true;
        }

        try {
            // hasKeys returns one flag per requested key code. Exceptions, and a LinkageError on
            // platforms lacking the method, are logged, and the device is treated as not a
            // gamepad.
            boolean[] keys = dev.hasKeys(GAMEPAD_KEYS);
            if (keys == null) return false;
            for (boolean key : keys) {
                if (key) return true;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "[Vibrate] hasKeys failed for device id=" + dev.getId(), e);
        } catch (LinkageError e) {
            Log.w(TAG, "[Vibrate] hasKeys unavailable for device id=" + dev.getId(), e);
        }
        return false;
    }

    /**
     * -1 clears unconditionally; any other id clears only if it is the id currently cached.
     */
    private void invalidateProbe(int deviceId) {
        if (deviceId != -1 && probeDeviceId != deviceId) return;
        probeDeviceId = -1;
        probeDeviceIsGamepad = false;
        probeAxisProfile = null;
    }

    /**
     * Rebuilds when the device id or the event source differs from the cached profile, e.g. the
     * same device sending events under another source combination gets that source's ranges.
     */
    private AxisProfile getActiveAxisProfile(InputDevice dev, int source) {
        AxisProfile profile = activeAxisProfile;
        if (profile != null && profile.deviceId == dev.getId() && profile.source == source) {
            return profile;
        }
        profile = new AxisProfile(dev, source);
        activeAxisProfile = profile;
        return profile;
    }

    private AxisProfile getProbeAxisProfile(InputDevice dev, int source) {
        AxisProfile profile = probeAxisProfile;
        if (profile != null && profile.deviceId == dev.getId() && profile.source == source) {
            return profile;
        }
        profile = new AxisProfile(dev, source);
        probeAxisProfile = profile;
        return profile;
    }

    private void resetStateValues() {
        ry = 0.0f;
        rx = 0.0f;
        ly = 0.0f;
        lx = 0.0f;
        dpy = 0.0f;
        dpx = 0.0f;
        r2 = 0.0f;
        l2 = 0.0f;
        r1 = 0.0f;
        l1 = 0.0f;
        y = 0.0f;
        x = 0.0f;
        b = 0.0f;
        a = 0.0f;
        options = 0.0f;
        menu = 0.0f;
        r3 = 0.0f;
        l3 = 0.0f;
        dpadRight = 0.0f;
        dpadLeft = 0.0f;
        dpadDown = 0.0f;
        dpadUp = 0.0f;
    }

    /**
     * A null range means the device lacks the axis, so 0 is returned; no flat-zone filtering is
     * applied, which keeps small hat and trigger values.
     */
    private float getAxis(MotionEvent event, InputDevice.MotionRange range, int axis) {
        return range == null ? 0.0f : event.getAxisValue(axis);
    }

    /**
     * Values inside the device's flat zone become 0 and others pass through unscaled; e.g. with
     * flat 0.05, 0.03 → 0 and 0.08 → 0.08.
     */
    private float getCenteredAxis(MotionEvent event, InputDevice.MotionRange range, int axis) {
        if (range == null) return 0.0f;
        float value = event.getAxisValue(axis);
        return Math.abs(value) > range.getFlat() ? value : 0.0f;
    }

    /**
     * Returns a value in 0..1 from the primary axis, or from the secondary when the primary is
     * within EPS of zero.
     */
    private float getTrigger(MotionEvent event,
                             InputDevice.MotionRange primaryRange,
                             int primaryAxis,
                             InputDevice.MotionRange secondaryRange,
                             int secondaryAxis) {
        float v = getAxis(event, primaryRange, primaryAxis);
        if (Math.abs(v) < EPS) {
            v = getAxis(event, secondaryRange, secondaryAxis);
        }
        // A value below -EPS is read as a -1..1 trigger range and remapped to 0..1, e.g. -1 → 0
        // and -0.5 → 0.25; a value of exactly 0 from such a trigger stays 0 rather than becoming
        // 0.5.
        if (v < -EPS) {
            v = (v + 1.0f) * 0.5f;
        }
        if (v < 0.0f) return 0.0f;
        if (v > 1.0f) return 1.0f;
        return v;
    }

    /**
     * Both bounds are inclusive; the value is returned unchanged when it already lies inside them.
     */
    private double clamp(double v, double lo, double hi) {
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }

    /**
     * Snapshot of a device's motion ranges for one source, taken at construction. A null entry
     * means the axis is absent for that source, and the readers then return 0 for it.
     */
    private static final class AxisProfile {
        final int deviceId;
        final int source;
        final InputDevice.MotionRange x;
        final InputDevice.MotionRange y;
        final InputDevice.MotionRange z;
        final InputDevice.MotionRange rz;
        final InputDevice.MotionRange rx;
        final InputDevice.MotionRange ry;
        final InputDevice.MotionRange hatX;
        final InputDevice.MotionRange hatY;
        final InputDevice.MotionRange lTrigger;
        final InputDevice.MotionRange rTrigger;
        final InputDevice.MotionRange brake;
        final InputDevice.MotionRange gas;

        /**
         * Ranges are queried with the event's source, so a device exposing the same axis under
         * several sources gets the range for the source that sent the event.
         */
        AxisProfile(InputDevice dev, int source) {
            this.deviceId = dev.getId();
            this.source = source;
            this.x = dev.getMotionRange(MotionEvent.AXIS_X, source);
            this.y = dev.getMotionRange(MotionEvent.AXIS_Y, source);
            this.z = dev.getMotionRange(MotionEvent.AXIS_Z, source);
            this.rz = dev.getMotionRange(MotionEvent.AXIS_RZ, source);
            this.rx = dev.getMotionRange(MotionEvent.AXIS_RX, source);
            this.ry = dev.getMotionRange(MotionEvent.AXIS_RY, source);
            this.hatX = dev.getMotionRange(MotionEvent.AXIS_HAT_X, source);
            this.hatY = dev.getMotionRange(MotionEvent.AXIS_HAT_Y, source);
            this.lTrigger = dev.getMotionRange(MotionEvent.AXIS_LTRIGGER, source);
            this.rTrigger = dev.getMotionRange(MotionEvent.AXIS_RTRIGGER, source);
            this.brake = dev.getMotionRange(MotionEvent.AXIS_BRAKE, source);
            this.gas = dev.getMotionRange(MotionEvent.AXIS_GAS, source);
        }
    }
}

/*
 * Registers input devices with Robolectric's InputManager shadow and builds key and joystick
 * events tied to them. add places a device in the shadow so that lookups by id find it. key and
 * motion then stamp that device's id on each event and attach the device to the event's shadow, so
 * that getDevice returns it without a lookup.
 */
package com.zalvatec.hotlinemiamireduxredux;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowInputManager;

/**
 * Makes input devices present and builds their events the way a device would, for the example
 * and the tests.
 */
final class Gamepads {
    /**
     * These are the source bits a gamepad reports. OR-ing both lets the device pass a check for
     * either source.
     */
    static final int PAD = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
    /**
     * Covers both sticks, the hat and both triggers, so passing all of them to add gives a full
     * pad.
     */
    static final int[] STICKS = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
            MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER};

    private Gamepads() {}

    /** Adds a device whose given axes range -1..1 with flat zone 0.1 on the joystick source. */
    static InputDevice add(int id, String name, int sources, int... axes) {
        // The descriptor is built from the id, so each id gets its own descriptor. A test that
        // needs a particular descriptor builds the device by hand instead.
        InputDevice.Builder builder = new InputDevice.Builder()
                .setId(id).setName(name).setDescriptor("descriptor-" + id).setSources(sources);
        for (int axis : axes) {
            // Arguments are the axis, the joystick source, min -1, max 1, flat 0.1, fuzz 0 and
            // resolution 0. Every listed axis gets this same range.
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f);
        }
        InputDevice dev = builder.build();
        // Without this step the device exists only as an object, and InputManager cannot find it
        // by id.
        inputManager().addInputDevice(dev);
        return dev;
    }

    static ShadowInputManager inputManager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
    }

    static KeyEvent key(InputDevice dev, int action, int keyCode) {
        // Arguments are down and event time 0, the action, the key code, repeat 0, meta state 0,
        // the device id, scan code 0, flags 0 and the gamepad source.
        KeyEvent event = new KeyEvent(0, 0, action, keyCode, 0, 0, dev.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD);
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(dev);
        return event;
    }

    /** A joystick motion from the device, with axis and value given in pairs. */
    static MotionEvent motion(InputDevice dev, float... axisValues) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (int i = 0; i < axisValues.length; i += 2) {
            // Reads the varargs as axis/value pairs, so {AXIS_X, 0.75f} sets X to 0.75. An odd
            // count throws on the missing value, and any axis not named stays 0.
            coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        }
        // Builds one pointer with ACTION_MOVE, meta and button state 0, precisions 1, edge flags
        // 0, the joystick source and flags 0.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, dev.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(dev);
        return event;
    }
}

package util;

public class KeyState {
    /** All currently held buttons (bitmask). */
    public int held;

    /** Bitmask of buttons with a new press this frame. */
    public int pressed;

    /** Bitmask of buttons released this frame. */
    public int released;

    public int pending;

    /** Button pressed twice in quick succession. */
    public int doubleTap = 0;
    /** Button of the last new press, waiting for a second tap. */
    public int lastTap;
    /** Value returned when the queue is empty. */
    public int heldKeys;
    /** Frames counted since the last new press. */
    public int ticks;

    /**
     * Ring buffer of masks. One slot always stays empty so full and empty can be told apart, so at
     * most 5 masks wait at once.
     */
    private int queue[] = new int[6];
    private int writeIndex = 0;
    private int readIndex = 0;

    public void reset() {
        held = 0;
        pressed = 0;
        released = 0;
        pending = 0;
        doubleTap = 0;
        lastTap = 0;
        ticks = 0;
        heldKeys = 0;
        for (int i = 0; i < queue.length; i++) {
            queue[i] = 0;
        }
        readIndex = 0;
        writeIndex = 0;
    }

    public boolean enqueue(int mask) {
        // Full when the write slot would catch up with the read slot. The new mask is then dropped
        // and false returned.
        if (((writeIndex + 1) % queue.length) == readIndex) {
            return false;
        }
        queue[writeIndex] = mask;
        writeIndex = (writeIndex + 1) % queue.length;
        return true;
    }

    public int dequeue() {
        if (writeIndex == readIndex) {
            // With nothing queued, advance treats `heldKeys` as the current mask. After reset that is
            // 0, so every held button counts as released.
            return heldKeys;
        }
        int value = queue[readIndex];
        readIndex = (readIndex + 1) % queue.length;
        return value;
    }

    public void advance() {
        int current = dequeue();
        // Edges are taken against the previous frame: held 0b0011 and current 0b0110 give pressed
        // 0b0100 and released 0b0001.
        pressed = (current & (~held));
        released = (held & (~ current));
        held = current;
        ++ ticks;
        if (pressed != 0) {
            // ticks is 0 after the first press and is counted up before this test, so the same
            // mask pressed again 1 to 3 frames later is a double tap. Clearing lastTap makes a
            // third press start a new pair.
            if (lastTap != 0 && ticks < 4 && lastTap == pressed) {
                doubleTap = pressed;
                lastTap = 0;
            } else {
                ticks = 0;
                doubleTap = 0;
                lastTap = pressed;
            }
        } else {
            // doubleTap stays set only for the frame of the second press.
            if (doubleTap != 0) {
                doubleTap = 0;
            }
        }
    }

    public boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** Maps a key code to its button bit. */
    public int keyMask(int keyCode) {
        // A negative code maps like its absolute value.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        // Each result is a single bit, so masks can be ORed together. The first four bits each
        // have two codes, and unknown codes give 0, which matches no button.
        switch (keyCode) {
            case 1:
            case 50:
                return 1;
            case 2:
            case 56:
                return 2;
            case 3:
            case 52:
                return 4;
            case 4:
            case 54:
                return 8;
            case 5:
                return 16384;
            case 6:
                return 4096;
            case 7:
                return 8192;
            case 11:
                return 32768;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 48:
                return 16;
            case 49:
                return 32;
            case 51:
                return 64;
            case 53:
                return 128;
            case 55:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }
}

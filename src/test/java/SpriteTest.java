import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The sprite rules the screens rest on
public class SpriteTest {
    @Test
    public void animationsLoopPlayOnceOrHoldAndTheFrameFollowsSetAnimation() throws Exception {
        Phone phone = Phone.start();
        // a pickup's sprite (Cell): animation 0 idle, 2 x 300 ms, looped; 1 taken, 4 x 100 ms, played once
        short[][] defs = (short[][]) phone.call("Sprite", "fromIds", new int[]{917543, 917534});
        Object sprite = phone.make("Sprite", defs, true);
        phone.call(sprite, "setAnimation", 0, -1, true);
        // 900 ms is three 300 ms frames, and with two frames looping, 3 % 2 = 1.
        phone.call(sprite, "update", 900);
        assertEquals("frame 1 after 3 frames", -4, phone.call(sprite, "getOffsetY"));
        phone.call(sprite, "update", 100000);
        assertFalse("a looping animation never ends", (Boolean) phone.call(sprite, "isFinished"));

        phone.call(sprite, "setAnimation", 1, 1, true);
        // Four 100 ms frames end at 400 ms: 399 is not enough, and one more reaches it.
        phone.call(sprite, "update", 399);
        assertFalse((Boolean) phone.call(sprite, "isFinished"));
        phone.call(sprite, "update", 1);
        assertTrue("ends after its 4 frames", (Boolean) phone.call(sprite, "isFinished"));
        phone.call(sprite, "update", 1000);
        // held on the last frame, part 2 x 2 at (5, 1)
        assertEquals(2, phone.call(sprite, "getWidth"));
        assertEquals(2, phone.call(sprite, "getHeight"));
        assertEquals(-5, phone.call(sprite, "getOffsetX"));
        assertEquals(-1, phone.call(sprite, "getOffsetY"));
        assertEquals(24, sprite.getClass().getField("dataOffset").get(sprite));

        // another animation starts at its frame 0 even without restart: 8 x 8 at (2, 6), record at 3
        phone.call(sprite, "setAnimation", 0, 0, false);
        assertEquals(8, phone.call(sprite, "getHeight"));
        assertEquals(-6, phone.call(sprite, "getOffsetY"));
        assertEquals(3, sprite.getClass().getField("dataOffset").get(sprite));
        // The frame data is the same array passed in, not a copy.
        assertSame(defs[0], phone.call(sprite, "getFrameData"));
        phone.call(sprite, "update", 1000);
        assertEquals("held", -6, phone.call(sprite, "getOffsetY"));
        phone.close();
    }

}

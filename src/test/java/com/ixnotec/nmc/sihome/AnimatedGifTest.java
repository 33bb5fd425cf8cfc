package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedGifTest {
    @Test
    public void twoFrameGifDecodesToItsColoursAndDelays() throws Exception {
        String path = new File("src/test/resources/anim.gif").getAbsolutePath();
        GifDecoder gif = new GifDecoder();
        assertEquals(0, gif.read(new java.io.FileInputStream(path)));
        assertEquals(2, gif.getFrameCount());
        assertEquals(0xFFFF0000, gif.getFrame(0).getPixel(1, 1));
        assertEquals(0xFF0000FF, gif.getFrame(1).getPixel(3, 3));
        assertEquals(200, gif.getDelay(1));
        assertTrue(SiAnimator.getInstance().decode(5, path));
    }
}

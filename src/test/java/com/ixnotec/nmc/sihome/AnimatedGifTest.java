/*
 * Checks GifDecoder on a two-frame test GIF, then the way UilBitmap shows images: the GIF and a
 * generated 4x4 green PNG are loaded under handles 5 and 6 and blitted on the dispatcher. The
 * animated GIF appears as a running AnimationDrawable inside a FrameLayout added to SiActivity's
 * layout, while the still image is drawn into the view itself. Loading the playing handle again,
 * or a second engine draw, takes that view away and stops its animation.
 */
package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedGifTest {
    @Test
    public void engineBitmapsDrawStillImagesAndPlayAnimatedGifsUntilPurgedTwice() throws Exception {
        String gif = new File("src/test/resources/anim.gif").getAbsolutePath();
        GifDecoder decoder = new GifDecoder();
        assertEquals(0, decoder.read(new FileInputStream(gif)));
        assertEquals(2, decoder.getFrameCount());
        assertEquals(0xFFFF0000, decoder.getFrame(0).getPixel(1, 1));
        assertEquals(0xFF0000FF, decoder.getFrame(1).getPixel(3, 3));
        assertEquals(200, decoder.getDelay(1));

        AndroidHost host = new AndroidHost().start();
        File png = new File(host.app.getFilesDir(), "still.png");
        Bitmap green = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF00FF00);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.PNG, 100, out);
        Files.write(png.toPath(), out.toByteArray());
        UilBitmap bitmaps = UilBitmap.getInstance();
        assertTrue(bitmaps.JNI_Load(5, gif));
        assertTrue(bitmaps.JNI_Load(6, png.getPath()));
        assertEquals(decoder.getFrame(0).getWidth(), bitmaps.JNI_GetWidth(5));
        // The frame time checked is twice the sum of the two frame delays, so with a 200 ms second
        // frame it is 2 * (first delay + 200).
        assertEquals(2 * (decoder.getDelay(0) + decoder.getDelay(1)), bitmaps.JNI_GetFrameTime(5, 0));
        host.onDispatcher(() -> {
            bitmaps.JNI_BitBlt(5, 30, 40, 0, 0, 0, 0);
            bitmaps.JNI_BitBlt(6, 60, 70, 2, 2, 4, 4);
        });

        SiLayout layout = SiActivity.getLayout();
        // The view added by the GIF blit is expected as the layout's last child, placed at the x
        // given to JNI_BitBlt.
        FrameLayout frame = (FrameLayout) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals(30, ((SiLayout.LayoutParams) frame.getLayoutParams()).x);
        AnimationDrawable anim = (AnimationDrawable) ((ImageView) frame.getChildAt(0)).getBackground();
        assertEquals(2, anim.getNumberOfFrames());
        assertTrue(anim.isRunning());
        Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The whole view is drawn into a 100x100 bitmap so single pixels can be checked.
        SiActivity.getView().draw(new Canvas(shown));
        // only the asked-for part of the still bitmap is drawn, at the destination
        assertEquals(0xFF00FF00, shown.getPixel(60, 70));
        assertEquals(0xFF00FF00, shown.getPixel(61, 71));
        // A pixel just above and to the left of the destination keeps the colour that was already
        // there.
        assertEquals(0xFF1E3A5F, shown.getPixel(59, 69));

        // loading the playing handle again stops it and takes its view away
        assertTrue(bitmaps.JNI_Load(5, gif));
        assertTrue(frame.getParent() == null && !anim.isRunning());
        host.onDispatcher(() -> bitmaps.JNI_BitBlt(5, 30, 40, 0, 0, 0, 0));
        frame = (FrameLayout) layout.getChildAt(layout.getChildCount() - 1);
        anim = (AnimationDrawable) ((ImageView) frame.getChildAt(0)).getBackground();

        // each engine draw purges the animations; the second one stops it
        UilControl control = UilControl.getInstance();
        // After the first draw the animation view is still in the layout.
        host.onDispatcher(() -> control.JNI_Draw(1));
        assertTrue(frame.getParent() == layout);
        host.onDispatcher(() -> control.JNI_Draw(1));
        assertTrue(frame.getParent() == null && !anim.isRunning());
    }
}

/*
 * Covers sound playback and the edit box. DalSound plays a 64-byte file, which works because the
 * shadow media player is given media info for any source. The test reads DalSound's private mp
 * field by reflection to check the player state and that stopping clears it. The edit box part
 * creates box 7 on the dispatcher and checks focus, typing at the cursor and cutting text to a
 * maximum length. It also checks the report sent to the engine when the user focuses the box.
 */
package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundAndEditBoxTest {
    @Test
    public void soundPlaysAndStopsAndEditBoxTakesKeysFocusAndText() throws Exception {
        AndroidHost host = new AndroidHost().start();
        SIHome home = host.service.get();

        // DalSound: a file plays on the speaker until stopped
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File beep = new File(host.app.getFilesDir(), "beep.wav");
        try (FileOutputStream out = new FileOutputStream(beep)) { out.write(new byte[64]); }
        host.onDispatcher(() -> home.m_dalSound.JNI_DAL_SoundPlay(beep.getPath(), "speaker", 50));
        Field player = DalSound.class.getDeclaredField("mp");
        player.setAccessible(true);
        MediaPlayer mp = (MediaPlayer) player.get(home.m_dalSound);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
        assertTrue(((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertEquals(AudioManager.STREAM_SYSTEM, host.activity.get().getVolumeControlStream());
        host.onDispatcher(home.m_dalSound::JNI_DAL_SoundStop);
        // After stop, the mp field is null.
        assertNull(player.get(home.m_dalSound));
        home.m_dalSound.JNI_DAL_SoundEnumDevices(1, 2);
        host.awaitEngine("DalSound.CPPSoundCallBack userData=1 callback=2 device=speaker default=1");

        // UILEditBox/SiEditText with DalKeyboard
        UILEditBox boxes = UILEditBox.getInstance();
        // Handle 7 is created with text ab and input mode ABC; its last argument, 5, matches the
        // length that longer text is cut to below.
        host.onDispatcher(() -> boxes.JNI_Create(7, 200, 40, "ab", "ABC", 0, 5));
        host.await("edit box", () -> "ab".equals(boxes.JNI_GetText(7)));
        host.onDispatcher(() -> boxes.JNI_SetFocus(7, true));
        host.await("focus", () -> boxes.isFocused(7));
        assertEquals("ABC", DalKeyboard.getInstance().JNI_KeyboardGetInputMode(0));
        host.onDispatcher(() -> DalKeyboard.getInstance().JNI_KeyboardPress(0, KeyEvent.KEYCODE_C));
        // The c goes in at cursor position 0, before ab, which leaves the cursor at 1; the text is
        // compared without regard to case.
        host.await("typed at the cursor", () -> boxes.JNI_GetText(7).equalsIgnoreCase("cab"));
        assertEquals(1, boxes.JNI_GetCursorPosition(7));
        host.onDispatcher(() -> boxes.JNI_SetText(7, "1234567"));
        host.await("text cut to max length", () -> "12345".equals(boxes.JNI_GetText(7)));

        // The focused view is captured while box 7 holds focus, so it can be focused again by hand
        // after the engine drops focus.
        View box = host.activity.get().getWindow().getDecorView().findFocus();
        host.onDispatcher(() -> boxes.JNI_SetFocus(7, false));
        host.await("focus left", () -> !boxes.isFocused(7));
        box.requestFocus(); // the user picks the box
        host.awaitEngine("UILEditBox.SetSelectedEditBox hEditBox=7");
    }
}

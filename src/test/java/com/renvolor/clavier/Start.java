/*
 * Runs the app once end to end with its log on the console. One USB keyboard is plugged in, and
 * the page listens, calls start and prints the answer. The keyboard then plays note 60 and the
 * resulting message event is printed.
 */
package com.renvolor.clavier;

import android.content.pm.ApplicationInfo;
import android.media.midi.MidiDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as a debug build, with its log on the console (README): one
 * stand-in USB keyboard is plugged in, the page calls start, and the keyboard plays a note.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void app() throws Exception {
    ShadowLog.stream = System.out;
    // Marking the application debuggable before Page builds the activity makes it start as a debug
    // build.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    Page page = new Page();
    Keyboard keyboard = page.midi.plugIn("MIDI-Keyboard (Stand-in)", MidiDeviceInfo.TYPE_USB, "out");
    String devices = page.listen("devices");
    String messages = page.listen("message");
    System.out.println("The page calls start, and gets: " + page.call("start"));
    System.out.println("The page's devices event: " + page.events(devices, 2).get(1));
    keyboard.play(new byte[] {(byte) 0x90, 0x3c, 0x64});
    System.out.println("The keyboard plays a note, the page's message event: " + page.last(messages));
  }
}

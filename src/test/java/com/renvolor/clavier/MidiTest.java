/*
 * Checks the app's USB and virtual MIDI handling against the MidiService that Page publishes.
 * Start answers at once with the ports connected so far, and a devices event follows as each port
 * opens. Keyboards plugged in and pulled out are followed, played bytes come back parsed as
 * message events, and stop or destroying the activity closes every port and device. The last two
 * tests hold a slow virtual device's opens, to show how late opens are retired, retried and
 * paused.
 */
package com.renvolor.clavier;

import static android.media.midi.MidiDeviceInfo.TYPE_USB;
import static android.media.midi.MidiDeviceInfo.TYPE_VIRTUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class MidiTest {
  private final Page page = new Page();
  private final MidiService midi = page.midi;

  /**
   * Takes id, name pairs. devices("android:1:0", "Piano") gives
   * {"devices":[{"id":"android:1:0","name":"Piano"}]}, and no arguments give an empty list.
   */
  private static String devices(String... sources) {
    StringBuilder list = new StringBuilder();
    for (int i = 0; i < sources.length; i += 2) {
      list.append(list.length() == 0 ? "" : ",").append("{\"id\":\"").append(sources[i])
        .append("\",\"name\":\"").append(sources[i + 1]).append("\"}");
    }
    return "{\"devices\":[" + list + "]}";
  }

  @Test
  public void startListsEveryOutputPortOfThePluggedKeyboards() throws Exception {
    midi.plugIn("Piano", TYPE_USB, "out");
    midi.plugIn("Synth", TYPE_USB, "A", "B");
    midi.plugIn("Controller ohne Ausgang", TYPE_USB);
    String devices = page.listen("devices");
    // Start answers before any open completes, hence the empty list.
    assertEquals(devices(), page.call("start").getJSONObject("data").toString());
    // Ids are android:<device id>:<port index>, and a device with several ports gets its port name
    // after " · ". The device without outputs adds nothing.
    String all = devices("android:1:0", "Piano", "android:2:0", "Synth · A", "android:2:1", "Synth · B");
    assertEquals(all, page.events(devices, 3).get(2).toString());
    // The devices are connected now, so the next start answers them.
    assertEquals(all, page.call("start").getJSONObject("data").toString());
  }

  @Test
  public void startRejectsWithoutMidiService() throws Exception {
    ShadowServiceManager.setServiceAvailability(Context.MIDI_SERVICE, false);
    assertEquals("Dieses Gerät bietet keinen MIDI-Eingang.",
      page.call("start").getJSONObject("error").getString("message"));
  }

  @Test
  public void keyboardsPluggedInOrOutAreConnectedOrDropped() throws Exception {
    Keyboard piano = midi.plugIn("Piano", TYPE_USB, "out");
    String devices = page.listen("devices");
    page.call("start");
    midi.plugIn("Orgel", TYPE_USB, "out");
    page.events(devices, 3);
    assertEquals(devices("android:1:0", "Piano", "android:2:0", "Orgel"), page.last(devices).toString());
    // Pulling the piano out drops its entry, closes its port and its device, and leaves only the
    // organ's device open.
    midi.pullOut(piano);
    page.run();
    assertEquals(devices("android:2:0", "Orgel"), page.last(devices).toString());
    assertTrue(piano.openPorts.isEmpty());
    assertEquals(1, midi.openDevices.size());
  }

  @Test
  public void playedBytesArriveAsParsedMessages() throws Exception {
    Keyboard piano = midi.plugIn("Piano", TYPE_USB, "out");
    String messages = page.listen("message");
    page.call("start");
    piano.play(
      new byte[] {(byte) 0x90, 0x3c, 0x40},
      new byte[] {0x3e, 0x40},                               // running status
      new byte[] {(byte) 0x80, 0x3c}, new byte[] {0x00},     // split across two packets
      new byte[] {(byte) 0xb0, (byte) 0xf8, 0x07, (byte) 0xfe, 0x64}, // realtime inside a message
      new byte[] {(byte) 0xf0, 0x7e, (byte) 0xf8, 0x01, (byte) 0xf7, 0x3c, 0x40}, // sysex, then no status
      new byte[] {(byte) 0xf2, 0x10, 0x20, 0x30, 0x40},      // system common, then no status
      new byte[] {(byte) 0xf0, 0x01, (byte) 0x90, 0x3c, 0x40}, // sysex ended by a status byte
      new byte[] {(byte) 0xf6, 0x3c, (byte) 0xc0, 0x05});    // tune request; program change: one byte
    // Traced: running status repeats 0x90, and the note-off split across two packets is joined.
    // Realtime 0xf8 and 0xfe are skipped without ending the message. Sysex, system common and tune
    // request are not sent and clear running status, so the bare 0x3c 0x40 after each is dropped.
    // A status byte ends sysex, and 0xc0 takes one data byte.
    String expected = "[144,60,64] [144,62,64] [128,60,0] [176,7,100] [144,60,64] [192,5] ";
    StringBuilder got = new StringBuilder();
    for (JSONObject event : page.events(messages, 6)) {
      assertEquals("android:1:0", event.getString("source"));
      got.append(event.getJSONArray("data")).append(' ');
    }
    assertEquals(expected, got.toString());
  }

  @Test
  public void stopAndClosingTheAppCloseEveryConnection() throws Exception {
    Keyboard piano = midi.plugIn("Piano", TYPE_USB, "out");
    String devices = page.listen("devices");
    page.call("start");
    page.events(devices, 2);
    // Stop answers success, sends an empty device list, and closes port and device. The restart
    // then reopens them, which gives the fourth devices event.
    assertTrue(page.call("stop").getBoolean("success"));
    assertEquals(devices(), page.last(devices).toString());
    // Closed ports: what the keyboard plays from now on reaches nobody.
    assertTrue(piano.openPorts.isEmpty());
    assertTrue(midi.openDevices.isEmpty());

    page.call("start");
    page.events(devices, 4);
    assertEquals(1, piano.openPorts.size());
    // Pausing, stopping and destroying the activity closes everything without a stop call.
    page.app.pause().stop().destroy();
    assertTrue(piano.openPorts.isEmpty());
    assertTrue(midi.openDevices.isEmpty());
  }

  @Test
  public void lateVirtualOpensBackOffThenPauseUntilTheNextStart() throws Exception {
    Keyboard virtual = midi.plugIn("Virtuell", TYPE_VIRTUAL, "out");
    virtual.slow = true;
    String devices = page.listen("devices");
    page.call("start");
    // Stopped while its open is under way: the open is retired, and no new one starts for now.
    page.call("stop");
    page.call("start");
    // In each round a retry starts exactly 1000, 2000, 4000, then 8000 ms after the previous one.
    // Delivering the oldest held open, which is the retired one, leaves no device open.
    for (long delay : new long[] {1_000, 2_000, 4_000, 8_000}) {
      page.pass(delay - 1);
      assertEquals(1, midi.heldOpens.size());
      page.pass(1);
      assertEquals("retried after " + delay + " ms", 2, midi.heldOpens.size());
      // The retired open arrives late: it is closed, and the retry is retired in turn.
      midi.deliverHeldOpen();
      page.run();
      assertTrue(midi.openDevices.isEmpty());
    }
    // By the end of the four rounds the app shows this dialog.
    assertEquals("Die virtuelle MIDI-Verbindung reagiert zu langsam. Bitte MIDI erneut verbinden.",
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // Paused: once the last retry's timer ends (8000 ms at most), nothing opens until the next start.
    virtual.slow = false;
    // Even with the device fast again, letting 8000 ms pass opens nothing. Only the next start
    // opens it, and at once.
    page.pass(8_000);
    assertEquals(devices(), page.last(devices).toString());
    page.call("start");
    assertEquals(devices("android:1:0", "Virtuell"), page.last(devices).toString());
  }

  @Test
  public void aStaleOpenThatArrivesInTimeLetsTheVirtualDeviceOpenAtOnce() throws Exception {
    Keyboard virtual = midi.plugIn("Virtuell", TYPE_VIRTUAL, "out");
    virtual.slow = true;
    page.call("start");
    page.call("stop");
    page.call("start");
    assertEquals(1, midi.heldOpens.size());
    midi.deliverHeldOpen();
    page.run();
    assertTrue(midi.openDevices.isEmpty());
    // The retired open arrived and was closed, and a new open was made at once, so one is held
    // again.
    assertEquals(1, midi.heldOpens.size());
  }
}

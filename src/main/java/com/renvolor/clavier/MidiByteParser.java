/*
 * Turns a raw MIDI byte stream into complete channel messages, keeping status and partial data
 * between feed calls so a message split across buffers is still assembled; system exclusive and
 * system common data is consumed and dropped.
 */
package com.renvolor.clavier;

import java.util.ArrayList;
import java.util.List;

final class MidiByteParser {
  private int status = 0;
  private final List<Integer> data = new ArrayList<>();
  private boolean sysex = false;

  synchronized List<int[]> feed(byte[] input, int offset, int length) {
    List<int[]> messages = new ArrayList<>();
    for (int index = offset; index < offset + length; index++) {
      int value = input[index] & 0xff;
      // Real-time bytes are skipped without disturbing the message in progress.
      if (value >= 0xf8) continue;
      if (value == 0xf0) {
        sysex = true;
        status = 0;
        data.clear();
        continue;
      }
      if (value == 0xf7) {
        sysex = false;
        status = 0;
        data.clear();
        continue;
      }
      // Any other status byte ends sysex as well, and is then taken as the new status.
      if (sysex && value < 0x80) continue;
      sysex = false;

      if ((value & 0x80) != 0) {
        status = value;
        data.clear();
        if (value == 0xf6) status = 0;
        continue;
      }
      if (status == 0) continue;

      data.add(value);
      // Program change and channel pressure take one data byte and other channel messages take
      // two; among system common statuses, only 0xF2 takes two.
      boolean oneData = status >= 0xf0 ? status != 0xf2 : (status & 0xe0) == 0xc0;
      int needed = oneData ? 1 : 2;
      if (data.size() != needed) continue;
      // System common messages are not returned, and the status is cleared so that following data
      // bytes are ignored.
      if (status >= 0xf0) {
        status = 0;
        data.clear();
        continue;
      }

      int[] message = new int[needed + 1];
      message[0] = status;
      for (int i = 0; i < needed; i++) message[i + 1] = data.get(i);
      messages.add(message);
      // The status is kept, so 90 3C 40 3E 40 yields [90,3C,40] and [90,3E,40].
      data.clear();
    }
    return messages;
  }
}

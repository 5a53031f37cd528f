package com.renvolor.clavier;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiDeviceInfo;
import android.os.IBinder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a MIDI keyboard, a device that Robolectric does not have: its device server opens
 * each output port as a named pipe that the real MidiOutputPort reads, and play() writes what the
 * keyboard plays into it in Android's packet format. Only what the app's calls need.
 */
final class Keyboard extends IMidiDeviceServer.Stub {
  final MidiDeviceInfo info;
  /** A slow virtual device: the service holds its opens until MidiService.deliverHeldOpen(). */
  boolean slow;
  /** Output ports open now, by the token that closes them: the keyboard's side of each pipe. */
  final Map<IBinder, RandomAccessFile> openPorts = new ConcurrentHashMap<>();

  Keyboard(MidiDeviceInfo info) {
    this.info = info;
  }

  /** Sends each packet to every open output port once the port has read the packet before. */
  void play(byte[]... packets) throws IOException, InterruptedException {
    for (byte[] data : packets) {
      // [1: data packet][data][8-byte timestamp, 0 for now]
      byte[] packet = new byte[data.length + 9];
      packet[0] = 1;
      System.arraycopy(data, 0, packet, 1, data.length);
      for (RandomAccessFile port : openPorts.values()) {
        port.write(packet);
        FileInputStream unread = new FileInputStream(port.getFD());
        for (int wait = 0; unread.available() > 0 && wait < 400; wait++) Thread.sleep(5);
      }
    }
  }

  @Override
  public FileDescriptor openOutputPort(IBinder token, int portNumber) {
    try {
      File pipe = File.createTempFile("midi-port", null);
      pipe.delete();
      new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
      RandomAccessFile portSide = new RandomAccessFile(pipe, "rw");
      openPorts.put(token, new RandomAccessFile(pipe, "rw"));
      pipe.delete();
      return portSide.getFD();
    } catch (IOException | InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void closePort(IBinder token) {
    RandomAccessFile port = openPorts.remove(token);
    try {
      if (port != null) port.close();
    } catch (IOException ignored) {
    }
  }

  @Override
  public MidiDeviceInfo getDeviceInfo() {
    return info;
  }

  // Not called by the app.
  @Override public FileDescriptor openInputPort(IBinder token, int portNumber) { return null; }
  @Override public void closeDevice() {}
  @Override public int connectPorts(IBinder token, FileDescriptor fd, int outputPortNumber) { return 0; }
  @Override public void setDeviceInfo(MidiDeviceInfo info) {}
}

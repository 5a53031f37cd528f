package com.renvolor.clavier;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Android's system MIDI service, which Robolectric does not have: the real
 * MidiManager talks to it as to the service, about the stand-in keyboards plugged in. Only what
 * the app's calls need.
 */
final class MidiService extends IMidiManager.Stub {
  private final List<Keyboard> pluggedIn = new CopyOnWriteArrayList<>();
  private final Map<String, Keyboard> peripherals = new ConcurrentHashMap<>();
  /** Opens of slow virtual devices, oldest first, each delivered by deliverHeldOpen(). */
  final List<Runnable> heldOpens = new ArrayList<>();
  /** Devices opened and not closed yet, by the token that MidiDevice closes them with. */
  final Map<IBinder, Keyboard> openDevices = new ConcurrentHashMap<>();
  private final List<IMidiDeviceListener> listeners = new CopyOnWriteArrayList<>();
  private int lastId;

  /** Publishes the service; call before the app first asks for Context.MIDI_SERVICE. */
  static MidiService publish() {
    MidiService service = new MidiService();
    ShadowServiceManager.setServiceAvailability(Context.MIDI_SERVICE, true);
    ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, service);
    return service;
  }

  private Keyboard keyboard(String name, int type, String... outputPorts) {
    return new Keyboard(new MidiDeviceInfo(type, ++lastId, 0, outputPorts.length, new String[0],
      outputPorts, properties(name), false, MidiDeviceInfo.PROTOCOL_UNKNOWN));
  }

  /** A Bluetooth LE MIDI keyboard in reach at this address, with one output port. */
  Keyboard peripheral(String address, String name) {
    Keyboard keyboard = keyboard(name, MidiDeviceInfo.TYPE_BLUETOOTH, "MIDI");
    peripherals.put(address, keyboard);
    return keyboard;
  }

  /** Plugs in a new keyboard of this type (USB or virtual) with these output ports. */
  Keyboard plugIn(String name, int type, String... outputPorts) throws RemoteException {
    Keyboard keyboard = keyboard(name, type, outputPorts);
    plugIn(keyboard);
    return keyboard;
  }

  private void plugIn(Keyboard keyboard) throws RemoteException {
    pluggedIn.add(keyboard);
    for (IMidiDeviceListener listener : listeners) listener.onDeviceAdded(keyboard.info);
  }

  void pullOut(Keyboard keyboard) throws RemoteException {
    pluggedIn.remove(keyboard);
    for (IMidiDeviceListener listener : listeners) listener.onDeviceRemoved(keyboard.info);
  }

  void deliverHeldOpen() {
    heldOpens.remove(0).run();
  }

  private static Bundle properties(String name) {
    Bundle properties = new Bundle();
    properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
    return properties;
  }

  private void open(Keyboard keyboard, IMidiDeviceOpenCallback callback) {
    IBinder token = new Binder();
    openDevices.put(token, keyboard);
    try {
      callback.onDeviceOpened(keyboard, token);
    } catch (RemoteException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public MidiDeviceInfo[] getDevices() {
    MidiDeviceInfo[] devices = new MidiDeviceInfo[pluggedIn.size()];
    for (int i = 0; i < devices.length; i++) devices[i] = pluggedIn.get(i).info;
    return devices;
  }

  @Override
  public void registerListener(IBinder client, IMidiDeviceListener listener) {
    listeners.add(listener);
  }

  @Override
  public void unregisterListener(IBinder client, IMidiDeviceListener listener) {
    listeners.removeIf(registered -> registered.asBinder() == listener.asBinder());
  }

  @Override
  public void openDevice(IBinder client, MidiDeviceInfo info, IMidiDeviceOpenCallback callback) {
    for (Keyboard keyboard : pluggedIn) {
      if (keyboard.info.getId() != info.getId()) continue;
      if (keyboard.slow) heldOpens.add(() -> open(keyboard, callback));
      else open(keyboard, callback);
      return;
    }
    throw new IllegalArgumentException("device not plugged in: " + info);
  }

  @Override
  public void openBluetoothDevice(IBinder client, BluetoothDevice device, IMidiDeviceOpenCallback callback)
      throws RemoteException {
    Keyboard keyboard = peripherals.get(device.getAddress());
    if (keyboard == null) {
      callback.onDeviceOpened(null, null);
      return;
    }
    plugIn(keyboard);
    open(keyboard, callback);
  }

  @Override
  public void closeDevice(IBinder client, IBinder deviceToken) {
    openDevices.remove(deviceToken);
  }

  // Not called by the app.
  @Override public MidiDeviceInfo[] getDevicesForTransport(int transport) { return getDevices(); }
  /**
   * Registers nothing and returns null, whereas Android's service adds the server as a device and
   * returns its MidiDeviceInfo.
   */
  @Override public MidiDeviceInfo registerDeviceServer(IMidiDeviceServer server, int inputs, int outputs,
      String[] inputNames, String[] outputNames, Bundle properties, int type, int protocol) { return null; }
  @Override public void unregisterDeviceServer(IMidiDeviceServer server) {}
  @Override public MidiDeviceInfo getServiceDeviceInfo(String packageName, String className) { return null; }
  @Override public MidiDeviceStatus getDeviceStatus(MidiDeviceInfo info) { return null; }
  @Override public void setDeviceStatus(IMidiDeviceServer server, MidiDeviceStatus status) {}
  @Override public void updateTotalBytes(IMidiDeviceServer server, int inputBytes, int outputBytes) {}
}

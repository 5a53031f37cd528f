/*
 * Exposes MIDI input to the web layer. start opens each reported MIDI device that has output ports
 * and feeds every output port through its own MidiByteParser, emitting each complete message as a
 * "message" event; a "devices" event republishes the open port list after changes. browseBluetooth
 * lets the user pick a BLE keyboard from a scan dialog and opens it through the same attach path.
 * State is changed from tasks on the main-looper handler, and generation and scanGeneration let
 * stale open and scan callbacks detect that they are out of date. Cancelled virtual-device opens
 * are held back with a growing timeout, and repeated late arrivals pause virtual reconnection
 * until start is called again.
 */
package com.renvolor.clavier;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.ArrayAdapter;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@CapacitorPlugin(
  name = "ClavierMidi",
  permissions = {
    @Permission(alias = "bluetooth", strings = {
      Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_CONNECT
    }),
    @Permission(alias = "legacyScan", strings = {
      Manifest.permission.ACCESS_FINE_LOCATION
    })
  }
)
public class ClavierMidiPlugin extends Plugin {
  // Initial wait before a cancelled virtual open is marked expired. retireVirtualReplacements
  // doubles it on each late arrival, capped at 8000 ms.
  private static final long VIRTUAL_RETIRE_TIMEOUT_MS = 1_000L;

  private final Handler main = new Handler(Looper.getMainLooper());
  // Keyed by MidiDeviceInfo id, with one entry per device whose open succeeded and which has at
  // least one opened output port.
  private final Map<Integer, Connection> connected = new HashMap<>();
  // Opens that have been requested but not yet answered, by device id. A callback proceeds only if
  // the attempt stored here is still its own.
  private final Map<Integer, OpenAttempt> pending = new HashMap<>();
  // Virtual attempts cancelled while their open was in flight. While any remain, open() starts no
  // new virtual open.
  private final Set<OpenAttempt> retiredVirtualOpens = new HashSet<>();
  private MidiManager manager;
  private boolean listening = false;
  // Bumped by shutdown, so open callbacks captured before a stop close their device instead of
  // attaching it.
  private int generation = 0;
  // Bumped by each scan start and each stopScan. Scan results and the scan timeout act only while
  // their token still matches.
  private int scanGeneration = 0;
  private long virtualRetireDelayMs = VIRTUAL_RETIRE_TIMEOUT_MS;
  private int virtualRecoveryRetries;
  private boolean virtualRecoveryPaused;
  private BluetoothLeScanner scanner;
  private ScanCallback scanCallback;
  private AlertDialog scanDialog;

  private static final class OpenAttempt {
    final boolean virtual;
    boolean expired;

    OpenAttempt(boolean virtual) {
      this.virtual = virtual;
    }
  }

  // An addition triggers a full reconciliation rather than opening just the new device. A removal
  // closes that device's connection and drops any open in flight for it.
  private final MidiManager.DeviceCallback callback = new MidiManager.DeviceCallback() {
    @Override
    public void onDeviceAdded(MidiDeviceInfo info) {
      refreshDevices();
    }

    @Override
    public void onDeviceRemoved(MidiDeviceInfo info) {
      Connection removed = connected.remove(info.getId());
      if (removed != null) removed.close();
      cancelPending(info.getId());
      publishDevices();
    }
  };

  @PluginMethod
  public void start(final PluginCall call) {
    // Runs on the main handler so it shares a thread with the device callbacks and the posted MIDI
    // events.
    main.post(() -> {
      manager = (MidiManager) getContext().getSystemService(Context.MIDI_SERVICE);
      if (manager == null) {
        call.reject("Dieses Gerät bietet keinen MIDI-Eingang.");
        return;
      }
      // A fresh start clears a virtual recovery pause and restores the initial timeout and retry
      // count.
      if (virtualRecoveryPaused) {
        virtualRecoveryPaused = false;
        virtualRecoveryRetries = 0;
        virtualRetireDelayMs = VIRTUAL_RETIRE_TIMEOUT_MS;
      }
      if (!listening) {
        listening = true;
        manager.registerDeviceCallback(callback, main);
      }
      refreshDevices();
      // Resolves with the ports already attached. Devices whose open is still pending appear later
      // through the devices event.
      call.resolve(deviceList());
    });
  }

  // Reconciles state with what the manager reports. Anything that is gone is closed or cancelled,
  // then every reported device goes through open, which skips pending ones and only adds new ports
  // to connected ones. Key sets are copied because entries are removed while iterating.
  private void refreshDevices() {
    if (!listening || manager == null) return;
    MidiDeviceInfo[] devices = manager.getDevices();
    Set<Integer> live = new HashSet<>();
    for (MidiDeviceInfo info : devices) live.add(info.getId());
    for (Integer id : new ArrayList<>(connected.keySet())) {
      if (!live.contains(id)) connected.remove(id).close();
    }
    for (Integer id : new ArrayList<>(pending.keySet())) {
      if (!live.contains(id)) cancelPending(id);
    }
    for (MidiDeviceInfo info : devices) open(info);
    publishDevices();
  }

  // A non-virtual attempt is simply forgotten, so its callback sees a mismatch and closes the
  // device. A virtual attempt enters the retired set once, and the add result stops a second timer
  // from being scheduled. If its callback still has not run when the timer fires (1000 ms at
  // first), the attempt is marked expired and a refresh may open a replacement.
  private void cancelPending(int id) {
    OpenAttempt attempt = pending.remove(id);
    if (attempt != null && attempt.virtual && retiredVirtualOpens.add(attempt)) {
      main.postDelayed(() -> {
        if (!retiredVirtualOpens.remove(attempt)) return;
        attempt.expired = true;
        if (listening) refreshDevices();
      }, virtualRetireDelayMs);
    }
  }

  // Runs after every open callback. When it removes the last retired attempt, virtual devices that
  // open skipped can now be opened, so a refresh is queued.
  private void finishOpen(OpenAttempt attempt) {
    if (retiredVirtualOpens.remove(attempt) && retiredVirtualOpens.isEmpty() && listening) {
      main.post(this::refreshDevices);
    }
  }

  // Called when an expired virtual attempt finally delivers a device. Over successive calls the
  // delay goes 1000 to 2000, 4000, 8000, then stays at 8000 ms, and the call that brings the retry
  // count to four pauses recovery and shows an error. After that, every pending virtual open is
  // cancelled and every connected virtual device is closed.
  private void retireVirtualReplacements() {
    if (!virtualRecoveryPaused) {
      virtualRetireDelayMs = Math.min(8_000L, virtualRetireDelayMs * 2L);
      if (++virtualRecoveryRetries > 3) {
        virtualRecoveryPaused = true;
        showConnectionError("Die virtuelle MIDI-Verbindung reagiert zu langsam. Bitte MIDI erneut verbinden.");
      }
    }
    for (Integer id : new ArrayList<>(pending.keySet())) {
      if (pending.get(id).virtual) cancelPending(id);
    }
    for (Integer id : new ArrayList<>(connected.keySet())) {
      Connection connection = connected.get(id);
      if (connection.device.getInfo().getType() == MidiDeviceInfo.TYPE_VIRTUAL) {
        connected.remove(id);
        connection.close();
      }
    }
  }

  private void open(final MidiDeviceInfo info) {
    if (!listening || info.getOutputPortCount() == 0) return;
    Connection existing = connected.get(info.getId());
    if (existing != null) {
      attachPorts(existing);
      publishDevices();
      return;
    }
    if (pending.containsKey(info.getId())) return;
    boolean virtual = info.getType() == MidiDeviceInfo.TYPE_VIRTUAL;
    // Virtual opens wait while recovery is paused or while a cancelled virtual open is still
    // outstanding. finishOpen or the retirement timer triggers the retry.
    if (virtual && (virtualRecoveryPaused || !retiredVirtualOpens.isEmpty())) {
      return;
    }
    OpenAttempt attempt = new OpenAttempt(virtual);
    pending.put(info.getId(), attempt);
    final int openGeneration = generation;
    try {
      manager.openDevice(info, device -> {
        try {
          // The result is stale after a stop, after a stop followed by a start, or when pending no
          // longer holds this attempt because it was cancelled or replaced.
          if (!listening
              || openGeneration != generation
              || pending.get(info.getId()) != attempt) {
            if (device != null) {
              // A late device from an expired attempt counts as a slow virtual connection.
              // Replacements are torn down before this device is closed, then the list is
              // republished and a refresh is queued.
              if (attempt.expired && listening) retireVirtualReplacements();
              try { device.close(); } catch (IOException ignored) {}
              if (attempt.expired && listening) {
                publishDevices();
                main.post(this::refreshDevices);
              }
            }
            return;
          }
          pending.remove(info.getId());
          if (device != null) attach(device);
        } finally {
          finishOpen(attempt);
        }
      }, main);
    } catch (IllegalArgumentException | SecurityException ignored) {
      if (pending.get(info.getId()) == attempt) pending.remove(info.getId());
      finishOpen(attempt);
      publishDevices();
    }
  }

  private void attach(MidiDevice device) {
    MidiDeviceInfo info = device.getInfo();
    // When a connection already exists under this id, that connection is kept and the new handle
    // is closed; the Bluetooth path can reach this case.
    if (connected.containsKey(info.getId())) {
      try { device.close(); } catch (IOException ignored) {}
      return;
    }

    Connection connection = new Connection(device);
    connected.put(info.getId(), connection);
    attachPorts(connection);
    if (connection.ports.isEmpty()) {
      connected.remove(info.getId());
      connection.close();
    }
    publishDevices();
  }

  private void attachPorts(Connection connection) {
    MidiDevice device = connection.device;

    MidiDeviceInfo info = device.getInfo();
    for (MidiDeviceInfo.PortInfo port : info.getPorts()) {
      // Skipping port numbers that are already open means repeated calls only add new ports.
      if (port.getType() != MidiDeviceInfo.PortInfo.TYPE_OUTPUT
          || connection.openedPorts.contains(port.getPortNumber())) continue;
      MidiOutputPort output = device.openOutputPort(port.getPortNumber());
      if (output == null) continue;

      // Combines device id and port number; for example, device 5, port 0 gives android:5:0.
      String id = "android:" + info.getId() + ":" + port.getPortNumber();
      MidiByteParser parser = new MidiByteParser();
      output.connect(new MidiReceiver() {
        // onSend may be called off the main thread, so each parsed message is posted to main.
        // There it is dropped if this connection was closed or replaced in the meantime.
        public void onSend(byte[] data, int offset, int count, long timestamp) {
          for (int[] message : parser.feed(data, offset, count)) {
            main.post(() -> {
              if (connected.get(info.getId()) != connection) return;
              JSObject event = new JSObject();
              event.put("source", id);
              JSArray values = new JSArray();
              for (int value : message) values.put(value);
              event.put("data", values);
              notifyListeners("message", event);
            });
          }
        }
      });

      connection.ports.add(output);
      connection.openedPorts.add(port.getPortNumber());
      String deviceName = info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME, "MIDI Keyboard");
      JSObject source = new JSObject();
      source.put("id", id);
      // The port name is appended only when the device has more than one output port.
      source.put("name", deviceName + (info.getOutputPortCount() > 1 ? " · " + port.getName() : ""));
      connection.sources.add(source);
    }
  }

  private JSObject deviceList() {
    JSArray devices = new JSArray();
    for (Connection connection : connected.values()) {
      for (JSObject source : connection.sources) devices.put(source);
    }
    JSObject result = new JSObject();
    result.put("devices", devices);
    return result;
  }

  private void publishDevices() {
    notifyListeners("devices", deviceList());
  }

  @PluginMethod
  public void stop(PluginCall call) {
    main.post(() -> {
      shutdown();
      call.resolve();
    });
  }

  // listening and generation change first, so callbacks from opens still in flight close their
  // devices. Pending virtual attempts still get retirement timers, but their refresh is skipped
  // while not listening.
  private void shutdown() {
    listening = false;
    generation++;
    stopScan();
    if (scanDialog != null) {
      scanDialog.dismiss();
      scanDialog = null;
    }
    if (manager != null) manager.unregisterDeviceCallback(callback);
    for (Connection connection : connected.values()) connection.close();
    connected.clear();
    for (Integer id : new ArrayList<>(pending.keySet())) cancelPending(id);
    publishDevices();
  }

  @Override
  protected void handleOnDestroy() {
    if (Looper.myLooper() == Looper.getMainLooper()) shutdown();
    else main.post(this::shutdown);
  }

  @PluginMethod
  public void browseBluetooth(final PluginCall call) {
    // Android 12 and later scan with the Bluetooth scan and connect permissions; older versions
    // need fine location instead.
    String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "bluetooth" : "legacyScan";
    if (getPermissionState(alias) != PermissionState.GRANTED) {
      requestPermissionForAlias(alias, call, "bluetoothPermission");
      return;
    }
    showBluetooth(call);
  }

  @PermissionCallback
  private void bluetoothPermission(PluginCall call) {
    String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "bluetooth" : "legacyScan";
    if (getPermissionState(alias) != PermissionState.GRANTED) {
      call.reject("Für Bluetooth-MIDI fehlt die Gerätefreigabe.");
      return;
    }
    showBluetooth(call);
  }

  // Checks run in this order: a live activity, started MIDI, an enabled adapter, no dialog already
  // showing, and an available scanner. The call resolves once scanning starts, not when a keyboard
  // connects; a failed connection shows an error dialog instead.
  private void showBluetooth(PluginCall call) {
    main.post(() -> {
      Activity activity = getActivity();
      if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
        call.reject("Die Geräteauswahl ist nicht mehr verfügbar.");
        return;
      }
      if (manager == null || !listening) {
        call.reject("Bitte MIDI zuerst verbinden.");
        return;
      }
      BluetoothManager bluetoothManager = (BluetoothManager)
        getContext().getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
      if (adapter == null || !adapter.isEnabled()) {
        call.reject("Bitte Bluetooth in den Geräteeinstellungen einschalten.");
        return;
      }
      if (scanDialog != null && scanDialog.isShowing()) {
        call.reject("Die Geräteauswahl ist bereits offen.");
        return;
      }

      scanner = adapter.getBluetoothLeScanner();
      if (scanner == null) {
        call.reject("Bluetooth-Suche ist nicht verfügbar.");
        return;
      }

      final int scanToken = ++scanGeneration;
      final List<BluetoothDevice> devices = new ArrayList<>();
      // Addresses remove repeated scan results. devices and names stay index-aligned, so the row
      // picked in the dialog selects the matching device.
      final Set<String> addresses = new HashSet<>();
      final ArrayAdapter<String> names =
        new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
      scanDialog = new AlertDialog.Builder(activity)
        .setTitle("Bluetooth-MIDI · Suche läuft …")
        .setAdapter(names, (dialog, which) -> {
          stopScan();
          final int openGeneration = generation;
          try {
            manager.openBluetoothDevice(devices.get(which), device -> {
              if (!listening || openGeneration != generation) {
                if (device != null) {
                  try { device.close(); } catch (IOException ignored) {}
                }
                return;
              }
              // A null device means the Bluetooth open failed.
              if (device == null) {
                showConnectionError();
                return;
              }
              attach(device);
            }, main);
          } catch (SecurityException missingPermission) {
            showConnectionError();
          }
        })
        .setNegativeButton("Schließen", (dialog, which) -> stopScan())
        .create();
      // Any dismissal stops the scan. scanDialog is not cleared on dismissal, hence the isShowing
      // check above.
      scanDialog.setOnDismissListener(dialog -> stopScan());

      scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
          main.post(() -> {
            if (scanToken != scanGeneration) return;
            BluetoothDevice device = result.getDevice();
            if (addresses.add(device.getAddress())) {
              devices.add(device);
              String name = device.getName();
              names.add(name == null ? "MIDI Keyboard" : name);
              scanDialog.setTitle("Bluetooth-MIDI · Keyboard auswählen");
            }
          });
        }

        @Override
        public void onScanFailed(int errorCode) {
          main.post(() -> {
            if (scanToken != scanGeneration) return;
            if (scanDialog != null) {
              scanDialog.setTitle("Bluetooth-Suche nicht möglich");
            }
            stopScan();
          });
        }
      };

      scanDialog.show();
      ScanFilter filter = new ScanFilter.Builder()
        .setServiceUuid(ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700"))
        .build();
      try {
        scanner.startScan(
          Collections.singletonList(filter),
          new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
          scanCallback
        );
      } catch (SecurityException missingPermission) {
        stopScan();
        scanDialog.dismiss();
        call.reject("Bluetooth-Suche wurde nicht freigegeben.");
        return;
      }
      // Scanning stops after 12000 ms unless a newer scan or a stop has already changed the token.
      // If the list is still empty, the title then says nothing was found.
      main.postDelayed(() -> {
        if (scanToken != scanGeneration) return;
        stopScan();
        if (scanDialog != null && scanDialog.isShowing() && devices.isEmpty()) {
          scanDialog.setTitle("Kein Bluetooth-MIDI-Keyboard gefunden");
        }
      }, 12_000);
      call.resolve();
    });
  }

  private void showConnectionError() {
    showConnectionError("Das MIDI-Keyboard konnte nicht verbunden werden.");
  }

  private void showConnectionError(String message) {
    Activity activity = getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      new AlertDialog.Builder(activity)
        .setMessage(message)
        .setPositiveButton("OK", null)
        .show();
    }
  }

  // Incrementing the token even when no scan is running invalidates queued results and the
  // timeout. Clearing scanner and callback means a second call stops nothing further.
  private void stopScan() {
    ++scanGeneration;
    if (scanner != null && scanCallback != null) {
      try {
        scanner.stopScan(scanCallback);
      } catch (SecurityException ignored) {}
    }
    scanCallback = null;
    scanner = null;
  }

  // openedPorts holds port numbers for deduplication, ports holds the open handles to close, and
  // sources holds the entries published to the web layer.
  private static final class Connection {
    MidiDevice device;
    List<MidiOutputPort> ports = new ArrayList<>();
    Set<Integer> openedPorts = new HashSet<>();
    List<JSObject> sources = new ArrayList<>();

    Connection(MidiDevice device) {
      this.device = device;
    }

    /**
     * Ports are closed before the device, and IO errors are ignored so one failure does not stop
     * the rest.
     */
    void close() {
      for (MidiOutputPort port : ports) {
        try { port.close(); } catch (IOException ignored) {}
      }
      try { device.close(); } catch (IOException ignored) {}
    }
  }
}

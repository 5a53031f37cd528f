/*
 * Drives browseBluetooth through the page with Robolectric's Bluetooth shadows. Permission
 * requests are answered by hand, scan results are fed to the app's ScanCallbacks, and the picker
 * dialog's title and items are read back as text. Page's MIDI service supplies the chosen
 * keyboard, so a picked device turns into a devices event and played bytes turn into message
 * events. The tests cover the normal path, a refused permission, a device that cannot be opened,
 * and each way a scan ends.
 */
package com.renvolor.clavier;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Adapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
  private final Page page = new Page();
  private final BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
    .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

  private ShadowBluetoothLeScanner scanner() {
    return shadowOf(adapter.getBluetoothLeScanner());
  }

  /**
   * Names the device, then reports it to every registered callback with callbackType 1
   * (CALLBACK_TYPE_ALL_MATCHES) and rssi -50. page.run() then lets the app's main-looper work
   * update the picker.
   */
  private void found(String address, String name) throws Exception {
    shadowOf(adapter.getRemoteDevice(address)).setName(name);
    for (ScanCallback callback : scanner().getScanCallbacks()) {
      callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice(address), null, -50, 0));
    }
    page.run();
  }

  private static AlertDialog picker() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * Gives the title, then each item after " | ", for example "Bluetooth-MIDI · Keyboard auswählen
   * | BLE Piano | MIDI Keyboard".
   */
  private static String shown(AlertDialog dialog) {
    Adapter items = shadowOf(dialog).getAdapter();
    StringBuilder text = new StringBuilder(shadowOf(dialog).getTitle());
    for (int i = 0; i < items.getCount(); i++) text.append(" | ").append(items.getItem(i));
    return text.toString();
  }

  private static String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  /** Answers Capacitor's permission request for the bluetooth alias. */
  private void answerPermissions(boolean grant) throws Exception {
    // The request is made only after the call has been handled, so the test polls for it. The
    // assertion then pins both permissions and their order.
    page.until(() -> shadowOf(page.app.get()).getLastRequestedPermission() != null);
    ShadowActivity.PermissionsRequest request = shadowOf(page.app.get()).getLastRequestedPermission();
    assertEquals("[" + BLUETOOTH_SCAN + ", " + BLUETOOTH_CONNECT + "]",
      Arrays.toString(request.requestedPermissions));
    // Granting on the shadow application as well makes later permission checks see the grant. The
    // result codes 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    page.app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[] {grant ? 0 : -1, grant ? 0 : -1});
  }

  @Test
  public void picksAScannedKeyboardAndPlaysIt() throws Exception {
    Keyboard keyboard = page.midi.peripheral("00:11:22:33:44:01", "BLE Piano");
    String devices = page.listen("devices");
    String messages = page.listen("message");
    page.call("start");
    shadowOf(adapter).setEnabled(true);
    String browse = page.send("browseBluetooth", "{}");
    answerPermissions(true);
    assertTrue(page.answer(browse).getBoolean("success"));
    assertEquals("Bluetooth-MIDI · Suche läuft …", shown(picker()));
    assertEquals("03b80e5a-ede8-4b33-a751-6ce34ec4c700",
      scanner().getActiveScans().get(0).scanFilters().get(0).getServiceUuid().toString());

    // The same address reported twice yields one item, and a device without a name is listed as
    // "MIDI Keyboard".
    found("00:11:22:33:44:01", "BLE Piano");
    found("00:11:22:33:44:01", "BLE Piano");
    found("00:11:22:33:44:02", null);
    assertEquals("Bluetooth-MIDI · Keyboard auswählen | BLE Piano | MIDI Keyboard", shown(picker()));
    // Picking the first item stops the scan and opens the peripheral. Its id android:1:0 is device
    // id 1, the first keyboard the service made, and output port 0.
    shadowOf(picker()).clickOnItem(0);
    page.run();
    assertTrue(scanner().getScanCallbacks().isEmpty());
    assertEquals("{\"devices\":[{\"id\":\"android:1:0\",\"name\":\"BLE Piano\"}]}", page.last(devices).toString());
    keyboard.play(new byte[] {(byte) 0x90, 0x40, 0x50});
    // The bytes 0x90 0x40 0x50 arrive as the decimals 144, 64, 80.
    assertEquals("{\"source\":\"android:1:0\",\"data\":[144,64,80]}", page.last(messages).toString());
  }

  @Test
  public void refusedPermissionAndAKeyboardThatCannotConnect() throws Exception {
    page.call("start");
    shadowOf(adapter).setEnabled(true);
    String browse = page.send("browseBluetooth", "{}");
    answerPermissions(false);
    assertEquals("Für Bluetooth-MIDI fehlt die Gerätefreigabe.", error(page.answer(browse)));

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
    // Permissions are granted now, so this browse asks for nothing. The address below is not a
    // registered peripheral, so the service answers the open with no device and the app shows its
    // error dialog.
    page.call("browseBluetooth");
    found("00:11:22:33:44:09", "Unbekannt");
    shadowOf(picker()).clickOnItem(0);
    page.run();
    assertEquals("Das MIDI-Keyboard konnte nicht verbunden werden.",
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void refusalsAndScansThatEnd() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
    // Browsing is refused in this order: before start, then with the adapter off, then while a
    // picker is already open.
    assertEquals("Bitte MIDI zuerst verbinden.", error(page.call("browseBluetooth")));
    page.call("start");
    assertEquals("Bitte Bluetooth in den Geräteeinstellungen einschalten.", error(page.call("browseBluetooth")));
    shadowOf(adapter).setEnabled(true);

    page.call("browseBluetooth");
    assertEquals("Die Geräteauswahl ist bereits offen.", error(page.call("browseBluetooth")));
    // Dismissing the picker, a failed scan, and a scan that finds nothing within 12 000 ms each
    // leave no scan callback registered.
    picker().dismiss();
    page.run();
    assertTrue(scanner().getScanCallbacks().isEmpty());

    page.call("browseBluetooth");
    scanner().getScanCallbacks().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
    page.run();
    assertEquals("Bluetooth-Suche nicht möglich", shown(picker()));
    assertTrue(scanner().getScanCallbacks().isEmpty());
    picker().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    page.run();

    page.call("browseBluetooth");
    page.pass(12_000);
    assertEquals("Kein Bluetooth-MIDI-Keyboard gefunden", shown(picker()));
    assertTrue(scanner().getScanCallbacks().isEmpty());
  }
}

/*
 * Click handler for two kinds of view, selected by kind. Kind 0 toasts the owner activity's
 * pending device name. Any other value treats target as the ScanResultCallback that built a device
 * row. A row click stops scanning, resets the selection state, saves the checkbox settings,
 * empties the device list, shows a connecting status and connects to the device stored in the
 * row's tag.
 */
package app.ble.scan;

import android.bluetooth.BluetoothDevice;
import android.view.View;

final class DeviceClickListener implements View.OnClickListener {

    public final int kind;
    final Object target;

    @Override
    public final void onClick( View view )
    {
        switch ( kind )
        {
            case 0:
                ScanActivity owner = (ScanActivity) target;
                owner.showToast( owner.pendingName );
                return;
            default:
                ScanActivity activity = ( (ScanResultCallback) target ).activity;
                activity.stopScan();
                activity.pendingAddress = "";
                activity.pendingName = "";
                activity.connectionState = 0;
                activity.clearSelection();
                // The clicked view is the row layout, whose tag ScanResultCallback set to the
                // BluetoothDevice.
                BluetoothDevice bluetoothdevice = (BluetoothDevice) view.getTag();
                activity.autoConnect = activity.autoConnectBox.isChecked();
                activity.savePref( activity.prefsKey, "auto_connect", activity.autoConnect );
                activity.filterEnabled = activity.filterBox.isChecked();
                activity.savePref( activity.prefsKey, "filter", activity.filterEnabled );
                activity.deviceList.removeAllViews();
                activity.connectingName = "";
                activity.refreshButtons();
                activity.showStatus(
                        0xff555555,
                        15000,
                        "Connecting" );
                String prefsKey = activity.prefsKey;
                activity.connect( prefsKey, bluetoothdevice.getAddress() );
                return;
        }
    }

    public DeviceClickListener( int kind, Object target )
    {
        super();
        this.kind = kind;
        this.target = target;
    }
}

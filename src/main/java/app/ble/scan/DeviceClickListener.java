package app.ble.scan;

import android.bluetooth.BluetoothDevice;
import android.view.View;

/**
 * Kind 0 needs a ScanActivity target. Any other kind needs a ScanResultCallback target, or the
 * casts throw ClassCastException.
 */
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
                // The scan stops and the selection resets before the preferences are saved and the
                // list is emptied. Connecting comes last, so no scan result can add rows
                // meanwhile.
                activity.stopScan();
                activity = ( (ScanResultCallback) target ).activity;
                activity.pendingAddress = "";
                activity.pendingName = "";
                activity.connectionState = 0;
                activity.clearSelection();
                // ScanResultCallback sets the row's tag to its BluetoothDevice and registers this
                // listener on that row.
                BluetoothDevice bluetoothdevice = (BluetoothDevice) view.getTag();
                activity = ( (ScanResultCallback) target ).activity;
                activity.autoConnect = activity.autoConnectBox.isChecked();
                activity = ( (ScanResultCallback) target ).activity;
                activity.savePref( activity.prefsKey, "auto_connect", activity.autoConnect );
                activity = ( (ScanResultCallback) target ).activity;
                activity.filterEnabled = activity.filterBox.isChecked();
                activity = ( (ScanResultCallback) target ).activity;
                activity.savePref( activity.prefsKey, "filter", activity.filterEnabled );
                ( (ScanResultCallback) target ).activity.deviceList.removeAllViews();
                activity = ( (ScanResultCallback) target ).activity;
                activity.connectingName = "";
                activity.refreshButtons();
                ( (ScanResultCallback) target ).activity.showStatus(
                        0xff555555,
                        15000,
                        "Connecting" );
                activity = ( (ScanResultCallback) target ).activity;
                String prefsKey = activity.prefsKey;
                String name = bluetoothdevice.getName();
                // Connects by the MAC address of the tapped row's device.
                activity.connect( prefsKey, bluetoothdevice.getAddress() );
                return;
        }
    }

    public DeviceClickListener( int type, Object o )
    {
        super();
        kind = type;
        target = o;
    }
}

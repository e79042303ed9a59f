package app.ble.scan;

import android.bluetooth.BluetoothDevice;
import android.view.View;

/**
 * Selects the long-pressed row's device, highlights the row until clearSelection(), and opens the
 * control dialog.
 */
final class RowLongClickListener implements View.OnLongClickListener {

    final ScanResultCallback callback;

    @Override
    public final boolean onLongClick( View view )
    {
        ScanActivity activity = callback.activity;
        activity.clearSelection();
        // ScanResultCallback sets the row's tag to its BluetoothDevice.
        BluetoothDevice device = (BluetoothDevice) view.getTag();
        activity.pendingAddress = device.getAddress();
        activity.pendingName = device.getName();
        activity.selectedRow = view;
        view.setBackgroundColor( ScanActivity.SELECTED_COLOR );
        activity.refreshButtons();
        activity.showControlDialog();
        return true;
    }

    RowLongClickListener( ScanResultCallback callback )
    {
        super();
        this.callback = callback;
    }
}

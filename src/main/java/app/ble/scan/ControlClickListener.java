/*
 * Handles dialog button presses for ScanActivity. The action code fixed at construction picks the
 * behaviour: reconnect, toggle scanning, or apply the dialog's checkbox settings and then act on
 * the current status text. All the work goes through fields and methods of the owner activity.
 */
package app.ble.scan;

import android.content.DialogInterface;
import android.widget.TextView;

final class ControlClickListener implements DialogInterface.OnClickListener {

    public final int action;
    final ScanActivity owner;

    @Override
    public final void onClick( DialogInterface dialog, int which )
    {
        switch ( action )
        {
            case 0:
                owner.reconnect( owner.prefsKey );
                break;
            case 1:
                // Scan toggling keys off the action button's label: "Stop" means a scan is
                // running, so it is stopped, and any other label starts one.
                if ( owner.ui.getActionButton().getText().equals( "Stop" ) )
                {
                    owner.stopScan();
                    break;
                }
                else
                {
                    owner.startScan();
                    break;
                }
            default:
                // Passing null drops every pending callback and message on the owner's handler
                // before the settings are applied.
                owner.handler.removeCallbacksAndMessages( null );
                TextView statusText = owner.ui.getStatusText();
                owner.autoConnect = owner.autoConnectBox.isChecked();
                owner.savePref( owner.prefsKey, "auto_connect", owner.autoConnect );
                owner.filterEnabled = owner.filterBox.isChecked();
                owner.savePref( owner.prefsKey, "filter", owner.filterEnabled );
                // These are separate ifs, and each re-reads the status text. The label showing
                // decides whether the list is cleared, a connection to pendingAddress starts, or
                // the stored link is forgotten.
                if ( statusText.getText().equals( owner.labelClear ) )
                {
                    owner.ui.clearDevices();
                }
                if ( statusText.getText().equals( owner.labelConnect ) )
                {
                    owner.connect( owner.prefsKey, owner.pendingAddress );
                }
                if ( statusText.getText().equals( owner.labelDisconnect ) )
                {
                    owner.forget( owner.prefsKey );
                    // Pending address, name and selection are wiped only when the connection state
                    // is 0 after forget.
                    if ( owner.connectionState == 0 )
                    {
                        owner.pendingAddress = "";
                        owner.pendingName = "";
                        owner.clearSelection();
                    }
                }
                break;
        }
    }

    public ControlClickListener( ScanActivity owner, int action )
    {
        super();
        this.action = action;
        this.owner = owner;
    }
}

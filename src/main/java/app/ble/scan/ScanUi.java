package app.ble.scan;

import android.widget.TextView;

/**
 * The screen's action button and status text, the device list's reset, and the list's text views.
 */
final class ScanUi {

    final ScanActivity owner;
    final TextView actionButton;
    final TextView statusText;

    final TextView getActionButton()
    {
        return actionButton;
    }

    final TextView getStatusText()
    {
        return statusText;
    }

    /** Empties the list and forgets the devices seen, so the next scan lists them again. */
    final void clearDevices()
    {
        owner.deviceList.removeAllViews();
        owner.deviceViews.clear();
        owner.seenDevices.clear();
    }

    /** A plain text view without layout params; the row that adds it gives it its own. */
    final TextView newTextView()
    {
        return new TextView( owner.context );
    }

    ScanUi( ScanActivity owner, TextView actionButton, TextView statusText )
    {
        super();
        this.owner = owner;
        this.actionButton = actionButton;
        this.statusText = statusText;
    }
}

/*
 * When run, marks the owner as no longer scanning and shows listName followed by "Timeout" in red
 * in the status view.
 */
package app.ble.scan;

import android.graphics.Color;

final class TimeoutRunnable implements Runnable {
	@Override
	public final void run()
	{
		owner.setScanning( false );
		owner.statusView.setTextColor(Color.RED);
		owner.statusView.setText( listName + "  Timeout" );
	}
	TimeoutRunnable( ScanActivity owner, String listName )
	{
		super();
		this.owner = owner;
		this.listName = listName;
	}
	final ScanActivity owner;
	final String listName;
}

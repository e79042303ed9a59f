/*
 * Receives BLE scan callbacks for ScanActivity. Failures and batch results become toasts. Each
 * named device result either refreshes an existing row, or is logged in detail and added as a new
 * clickable row. A first sighting dumps the raw advertising bytes, walks their length-type-data
 * records, estimates distance from RSSI and transmit power, decodes ThermoBeacon manufacturer
 * data, and then builds the row. The activity's seenDevices set and deviceViews list are shared
 * state: a device enters seenDevices before its row exists, and its RSSI view is registered in
 * deviceViews so later results can update it.
 */
package app.ble.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.graphics.Color;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class ScanResultCallback extends ScanCallback {

    final ScanActivity activity;

    @Override
    public final void onBatchScanResults( List results )
    {
        ScanActivity owner = activity;
        String s = new StringBuilder( "onBatchScanResults: " ).append( results.size() ).toString();
        owner.showToast( s );
    }

    @Override
    public final void onScanFailed( int errorCode )
    {
    	activity.log("SCAN FAILED: error code = " + errorCode );
        ScanActivity owner = activity;
        String s = "BT Scan Failed: err = " + errorCode ;
        owner.showToast( s );
    }

    @Override
    public final void onScanResult( int callbackType, ScanResult result )
    {
        TextView textView;
        BluetoothDevice bluetoothdevice = result.getDevice();
        String sMacAddr = bluetoothdevice.getAddress();
        String sBTName = bluetoothdevice.getName();
        // Results whose device reports no name are ignored completely, so they never get a row or
        // a log entry.
        if ( sBTName == null )
            return;

        int iRSSI = result.getRssi();


        // Repeat sightings only refresh the RSSI text of the row tagged with this device's address.
        if ( activity.seenDevices.contains( bluetoothdevice ) )
        {
            ArrayList list = activity.deviceViews;
            for ( int i = 0; i < list.size(); i++ )
            {
                textView = (TextView) list.get( i );
                String s2 = (String) textView.getTag();
                // Every view with a matching tag is updated, because the loop does not stop at the
                // first match.
                if ( s2.equals( sMacAddr ) )
                {
                    textView.setText( iRSSI + " dBm" );
                }
            }
            return;
        }
        activity.seenDevices.add( bluetoothdevice );
        activity.statusView.setVisibility( View.GONE );
        activity.log("");
        activity.log( "Scan Result"  );
        activity.log(sBTName);
        activity.log(sMacAddr);
        // -69 is the fallback transmit power used in the distance estimate whenever the result
        // carries none.
        int txPower = -69;
        ScanRecord scanRecord = result.getScanRecord();
        byte[] bs = scanRecord.getBytes();
        String hexstr = "";
        byte[] byArray = bs;
        if ( byArray != null )
        {
            // Each raw byte is appended as two uppercase hex digits and a space, so bytes 2, 1, 6
            // give "02 01 06 ".
            int n3 = byArray.length;
            int n4 = 0;
            while (n4 < n3)
            {
                byte by = byArray[n4];
                hexstr = new StringBuilder(hexstr).append(String.format("%02X ", by)).toString();
                ++n4;
            }
        }
        activity.log( hexstr );
        //--- extract the 16-bit or 32-bit UUID ----------
        String uuid = "0000xxxx-0000-0000-0000-000000000000";
        // syntax:  [ len_byte , type_byte , datal_byte, ... datan_byte ] , ...
        int byPtr = 0;
        int maxPtr = ( bs != null ) ? bs.length : 0;
        while ( byPtr < maxPtr )
        {
            // Length bytes are signed, so a length above 127 reads as negative and, like a zero
            // length, ends the walk through the else branch.
            int len = bs[byPtr];
            // A record's whole body must lie inside the array. For the 3 bytes "02 01 06", len 2
            // at index 0 passes because 0 + 2 < 3.
            if ( len > 0 && byPtr + len < maxPtr )
            {
                byPtr++;
                int type = bs[byPtr] & 0xFF;
                String hstr = "";
                // hstr gathers the len - 1 data bytes that follow the type byte.
                for ( int j = 1 ; j < len ; j++ )
                {
                    byte by = bs[byPtr+j];
                    hstr = new StringBuilder( hstr ).append( String.format( "%02X ", by ) ).toString();
                }
                String typeName = "unknown";

                // These codes are advertising data type values from the Bluetooth assigned
                // numbers, and any unmatched code keeps "unknown".
                if ( type == 1 )
                    typeName = "Flags";
                if ( type == 2 || type == 3 )
                    typeName = "16-bit Service UUID";
                if ( type == 4 || type == 5 )
                    typeName = "32-bit Service UUID";
                if ( type == 6 || type == 7 )
                    typeName = "128-bit Service UUID";
                if ( type == 8 )
                    typeName = "Shortened Name";
                if ( type == 9 )
                    typeName = "Device Name";
                if ( type == 10 )
                    typeName = "Tx Power Level";
                if ( type == 22 )
                    typeName = "Service Data";
                if ( type == 33 )
                    typeName = "Service Data UUID";
                if ( type == 25 )
                    typeName = "Apperance Data";
                if ( type == 255 )
                    typeName = "Manufacturer Data";

                activity.log("");
                activity.log( String.format( "type: %02x %s", type, typeName ) );

                // byPtr + len >= 4 keeps end-4 at or above index 0. Bytes print highest index first
                // because advertising data stores multi-byte values little-endian.
                if( type >= 2 && type <= 7 && byPtr + len >= 4 )
                {
                    // syntax:  xx uuid_T uuid_MSB   ... uuid_LSB
                    int end = byPtr + len;
                    // With fewer than four data bytes (a lone 16-bit UUID), end-4 and end-3 would be
                    // the length and type bytes, so the UUID is read from the last two bytes.
                    int start = ( len > 4 ) ? end-4 : end-2;
                    // Example: a 16-bit list "03 03 0F 18" at index 0 gives type index 1, end 4
                    // and start 2, so both lines log "180f".
                    activity.log( String.format( "%02x%02x", bs[start+1], bs[start] ) );
                    activity.log( String.format( "%02x%02x", bs[end-1], bs[end-2] ) );

                    // Each matching UUID record overwrites uuid, so the last one in the packet
                    // wins. Only two bytes go into the base pattern, even for 32-bit and 128-bit
                    // types.
                    uuid = String.format( "0000%02x%02x-0000-0000-0000-000000000000", bs[start+1], bs[start] );
                }
                else
                {
                    if ( type == 8 || type == 9 )
                    {
                        // Name records are decoded with the platform default charset from the len
                        // - 1 bytes after the type byte.
                        activity.log( new String( bs , byPtr+1, len-1 ) );
                    }
                    else
                    {
                        activity.log( hstr );
                    }
                }

            }
            else // (len <= 0, or record runs past the end of the data)
            {
                break;
            }
            // After byPtr++ moved to the type byte, adding len lands on the next length byte. For
            // "02 01 06", byPtr goes 0, 1, then 3, which ends the loop.
            byPtr += len;
        }
        //------------------------------------------

        activity.log("");
        activity.log("UUID = " + uuid );

        activity.log("RSSI = " + iRSSI + " dBm");
        // getTxPower exists only from API 26. Below that, txPower stays -69.
        if ( Build.VERSION.SDK_INT >= 26 )
        {
            txPower = result.getTxPower();
        }
        // On API 26 and above, a result without transmit power returns TX_POWER_NOT_PRESENT, which
        // is replaced by the same -69 fallback.
        if ( txPower == ScanResult.TX_POWER_NOT_PRESENT )
        {
            txPower = -69;
            activity.log( "TX_POWER NOT PRESENT" );
        }
        activity.log( "txPower = " + txPower  );

        // Log-distance estimate with a path-loss exponent of 2. txPower -69 and RSSI -89 give
        // 10^(20/20) = 10 m, and equal values give 1 m.
        double dist = Math.pow( 10.0, ( txPower - iRSSI ) / (10.0 * 2 ) );
        activity.log( "DIST = " + dist + " m" );

        activity.log("Manufacturer Data");
        SparseArray manuArray = scanRecord.getManufacturerSpecificData();
        int index;
        // Each company identifier key is logged with its bytes in hex. hexstr is reused here, and
        // again for the row name below.
        for ( index = 0; index < manuArray.size() ; index++ )
        {
            int manuId = manuArray.keyAt( index );
            activity.log( "manuId = " + manuId );

            byte[] manuData = scanRecord.getManufacturerSpecificData(manuId);

            if (manuData != null) {

                hexstr = "";
                byte[] byArray3 = manuData;
                int n8 = byArray3.length;
                int n9 = 0;
                while (n9 < n8) {
                    byte by = byArray3[n9];
                    hexstr = new StringBuilder(hexstr).append(String.format("%02X ", by)).toString();
                    ++n9;
                }
                activity.log(hexstr);

                // special parser for " ThermoBeacon "
                if (sBTName.equals("ThermoBeacon")) {

                    // A length of exactly 18 guarantees indices 9 to 14 exist. Each value is a
                    // 16-bit high byte, low byte pair: bytes 11 and 12 of 0x01 and 0xA0 give
                    // 416 / 16 = 26.0.
                    if( manuData.length == 18 )
                    {
                        // High bytes are multiplied while still signed, so a high byte of 0xFF
                        // makes the value negative.
                        float fBat = (manuData[9]*256 + (manuData[10] & 0xFF)) / 34.f;
                        float fTmp = (manuData[11]*256 + (manuData[12] & 0xFF)) / 16.f;
                        float fHum = (manuData[13]*256 + (manuData[14] & 0xFF)) / 16.f;

                        // show a popup "toast"
                        String str = String.format("tmp: %.1f  hum: %.1f  bat: %.0f %%", fTmp, fHum, fBat);
                        activity.showToast(str);

                        activity.log(str);

                        activity.log("");
                    }

                }
            }
        }
        //---- build a "table row" containing name   address   rssi ---------
        activity.log("");
        // The row stacks the name above a horizontal line, where the address fills the spare width
        // and the RSSI sits in a fixed-width column.
        LinearLayout linearLayout = new LinearLayout(activity.context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(20, 20, 25, 20);
        linearLayout.setClickable(true);
        TextView nameView = activity.ui.newTextView();
        nameView.setSingleLine(true);
        nameView.setTextSize(18.0f);
        if ((hexstr = bluetoothdevice.getName()) == null) {
            hexstr = "Unknown Device";
        }
        nameView.setText(hexstr);
        nameView.setTextColor(Color.BLACK);
        // The weight is set only after addView, because the parent LinearLayout supplies the
        // LinearLayout.LayoutParams that the cast relies on.
        linearLayout.addView(nameView);
        ((LinearLayout.LayoutParams) nameView.getLayoutParams()).weight = 1.0f;
        LinearLayout detailLine = new LinearLayout(activity.context);
        detailLine.setOrientation(LinearLayout.HORIZONTAL);
        textView = activity.ui.newTextView();
        textView.setSingleLine(true);
        textView.setTextSize(15.0f);
        textView.setText(sMacAddr);
        textView.setTextColor(-8947849);
        detailLine.addView(textView);
        ((LinearLayout.LayoutParams) textView.getLayoutParams()).weight = 1.0f;
        textView = activity.ui.newTextView();
        textView.setSingleLine(true);
        textView.setTextSize(15.0f);
        textView.setText(iRSSI + " dBm");
        textView.setTextColor(-8947849);
        // The RSSI column is 80 density-independent pixels converted to pixels and rounded, so at
        // 480 dpi, 80 * 3 + 0.5 truncates to 240.
        detailLine.addView(textView);
        ((LinearLayout.LayoutParams) textView.getLayoutParams()).width = (int) (0.5 + 80.0f * (activity.context.getResources().getDisplayMetrics().densityDpi / 160.0f));
        linearLayout.addView(detailLine);
        activity.deviceList.addView(linearLayout);
        // A 1-pixel-high view after each row acts as a divider. Its height is set after addView
        // for the same layout-params reason.
        View view = new View(activity.context);
        view.setBackgroundColor(-4144960);
        activity.deviceList.addView(view);
        view.getLayoutParams().height = 1;
        // DeviceClickListener reads this tag back as the device to connect to.
        linearLayout.setTag(bluetoothdevice);
        // Repeat sightings find this RSSI view through deviceViews by this address tag.
        textView.setTag(sMacAddr);

        activity.deviceViews.add(textView);
        linearLayout.setOnTouchListener(new RowTouchListener(this, linearLayout, nameView, textView));

        // Kind 1 sends clicks to DeviceClickListener's row branch, which reaches the activity
        // through this callback.
        linearLayout.setOnClickListener(new DeviceClickListener(1, this));
        linearLayout.setOnLongClickListener(new RowLongClickListener(this));
    }

    ScanResultCallback( ScanActivity owner )
    {
        super();
        activity = owner;
    }
}

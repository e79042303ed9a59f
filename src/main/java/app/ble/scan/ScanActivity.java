package app.ble.scan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The launcher activity: scans for BLE devices, lists them, and connects to a tapped or selected
 * one. The screen is built in code.
 */
public final class ScanActivity extends Activity {

    static final int SCAN_TIMEOUT = 30000;
    static final int SELECTED_COLOR = 0xffbbddff;

    Context context;
    final Handler handler = new Handler( Looper.getMainLooper() );
    ScanUi ui;
    TextView statusView;
    LinearLayout deviceList;
    final ArrayList<TextView> deviceViews = new ArrayList<>();
    final HashSet<BluetoothDevice> seenDevices = new HashSet<>();
    CheckBox autoConnectBox;
    CheckBox filterBox;
    boolean autoConnect;
    boolean filterEnabled;
    final String prefsKey = "ble_scan";
    final String labelClear = "Clear";
    final String labelConnect = "Connect";
    final String labelDisconnect = "Disconnect";
    String pendingAddress = "";
    String pendingName = "";
    String connectingName = "";
    int connectionState;
    View selectedRow;
    BluetoothAdapter adapter;
    ScanResultCallback scanCallback;
    BluetoothGatt gatt;
    TimeoutRunnable timeout;

    @Override
    protected final void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        context = this;
        adapter = ( (BluetoothManager) getSystemService( BLUETOOTH_SERVICE ) ).getAdapter();
        scanCallback = new ScanResultCallback( this );
        SharedPreferences prefs = prefs( prefsKey );
        autoConnect = prefs.getBoolean( "auto_connect", false );
        filterEnabled = prefs.getBoolean( "filter", false );

        Button actionButton = new Button( this );
        actionButton.setText( "Scan" );
        actionButton.setOnClickListener( view -> showControlDialog() );
        TextView statusText = new Button( this );
        statusText.setText( labelClear );
        statusText.setOnClickListener( new DeviceClickListener( 0, this ) );
        ui = new ScanUi( this, actionButton, statusText );
        autoConnectBox = new CheckBox( this );
        autoConnectBox.setText( "Auto connect" );
        autoConnectBox.setChecked( autoConnect );
        filterBox = new CheckBox( this );
        filterBox.setText( "Filter" );
        filterBox.setChecked( filterEnabled );
        LinearLayout bar = new LinearLayout( this );
        bar.addView( actionButton );
        bar.addView( statusText );
        bar.addView( autoConnectBox );
        bar.addView( filterBox );
        statusView = new TextView( this );
        statusView.setPadding( 20, 10, 20, 10 );
        statusView.setVisibility( View.GONE );
        deviceList = new LinearLayout( this );
        deviceList.setOrientation( LinearLayout.VERTICAL );
        ScrollView scrollView = new ScrollView( this );
        scrollView.addView( deviceList );
        LinearLayout root = new LinearLayout( this );
        root.setOrientation( LinearLayout.VERTICAL );
        root.addView( bar );
        root.addView( statusView );
        root.addView( scrollView );
        setContentView( root );

        if ( Build.VERSION.SDK_INT >= 23 )
        {
            requestPermissions( new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }, 1 );
        }
        if ( autoConnect && !rememberedAddress( prefsKey ).isEmpty() )
        {
            reconnect( prefsKey );
        }
    }

    final void showControlDialog()
    {
        new AlertDialog.Builder( this )
                .setNeutralButton( "Reconnect", new ControlClickListener( this, 0 ) )
                .setNegativeButton( ui.getActionButton().getText(), new ControlClickListener( this, 1 ) )
                .setPositiveButton( ui.getStatusText().getText(), new ControlClickListener( this, 2 ) )
                .show();
    }

    final void setScanning( boolean scanning )
    {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if ( scanning )
        {
            List<ScanFilter> filters = null;
            String address = rememberedAddress( prefsKey );
            if ( filterEnabled && !address.isEmpty() )
            {
                filters = Collections.singletonList( new ScanFilter.Builder().setDeviceAddress( address ).build() );
            }
            scanner.startScan( filters, new ScanSettings.Builder().build(), scanCallback );
            ui.getActionButton().setText( "Stop" );
        }
        else
        {
            scanner.stopScan( scanCallback );
            ui.getActionButton().setText( "Scan" );
        }
    }

    final void startScan()
    {
        ui.clearDevices();
        setScanning( true );
        showStatus( 0xff555555, SCAN_TIMEOUT, "Scanning" );
    }

    final void stopScan()
    {
        handler.removeCallbacks( timeout );
        setScanning( false );
    }

    final void showStatus( int color, int ms, String text )
    {
        handler.removeCallbacks( timeout );
        statusView.setTextColor( color );
        statusView.setText( text );
        statusView.setVisibility( View.VISIBLE );
        timeout = new TimeoutRunnable( this, text );
        handler.postDelayed( timeout, ms );
    }

    final void refreshButtons()
    {
        String label = labelClear;
        if ( connectionState != 0 )
            label = labelDisconnect;
        else if ( !pendingAddress.isEmpty() )
            label = labelConnect;
        ui.getStatusText().setText( label );
    }

    final void clearSelection()
    {
        if ( selectedRow != null )
        {
            selectedRow.setBackgroundColor( Color.TRANSPARENT );
            selectedRow = null;
        }
        refreshButtons();
    }

    /** Opens a GATT connection to the device at address; the status text stays as it is. */
    final void connect( final String prefsKey, String address )
    {
        BluetoothDevice device = adapter.getRemoteDevice( address );
        connectingName = device.getName();
        connectionState = BluetoothProfile.STATE_CONNECTING;
        gatt = device.connectGatt( this, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange( BluetoothGatt g, int status, int newState )
            {
                runOnUiThread( () -> connectionChanged( prefsKey, g, newState ) );
            }
        } );
    }

    final void connectionChanged( String prefsKey, BluetoothGatt g, int newState )
    {
        if ( newState == BluetoothProfile.STATE_CONNECTED )
        {
            connectionState = newState;
            pendingAddress = g.getDevice().getAddress();
            pendingName = connectingName;
            prefs( prefsKey ).edit().putString( "address", pendingAddress ).apply();
            handler.removeCallbacks( timeout );
            statusView.setVisibility( View.GONE );
        }
        else if ( newState == BluetoothProfile.STATE_DISCONNECTED )
        {
            connectionState = newState;
            g.close();
        }
        refreshButtons();
    }

    final void reconnect( String prefsKey )
    {
        String address = rememberedAddress( prefsKey );
        if ( address.isEmpty() )
        {
            showToast( "No device remembered" );
            return;
        }
        showStatus( 0xff555555, 15000, "Connecting" );
        connect( prefsKey, address );
    }

    final void forget( String prefsKey )
    {
        gatt.disconnect();
        gatt.close();
        prefs( prefsKey ).edit().remove( "address" ).apply();
        connectionState = 0;
        refreshButtons();
    }

    final String rememberedAddress( String prefsKey )
    {
        return prefs( prefsKey ).getString( "address", "" );
    }

    final SharedPreferences prefs( String prefsKey )
    {
        return getSharedPreferences( prefsKey, MODE_PRIVATE );
    }

    final void savePref( String prefsKey, String key, boolean value )
    {
        prefs( prefsKey ).edit().putBoolean( key, value ).apply();
    }

    final void showToast( String text )
    {
        Toast.makeText( this, text, Toast.LENGTH_SHORT ).show();
    }

    final void log( String text )
    {
        Log.i( "ScanActivity", text );
    }
}

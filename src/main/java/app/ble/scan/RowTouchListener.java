package app.ble.scan;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Highlights a device row while it is pressed and restores it on release or cancel. Returns false,
 * so the row's click and long click still fire.
 */
final class RowTouchListener implements View.OnTouchListener {

    final ScanResultCallback callback;
    final LinearLayout row;
    final TextView nameView;
    final TextView rssiView;

    @Override
    public final boolean onTouch( View view, MotionEvent event )
    {
        switch ( event.getActionMasked() )
        {
            case MotionEvent.ACTION_DOWN:
                row.setBackgroundColor( 0xff3366cc );
                nameView.setTextColor( Color.WHITE );
                rssiView.setTextColor( Color.WHITE );
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A row selected by a long press keeps its selection colour.
                row.setBackgroundColor( row == callback.activity.selectedRow ? ScanActivity.SELECTED_COLOR : Color.TRANSPARENT );
                nameView.setTextColor( Color.BLACK );
                rssiView.setTextColor( -8947849 );
                break;
        }
        return false;
    }

    RowTouchListener( ScanResultCallback callback, LinearLayout row, TextView nameView, TextView rssiView )
    {
        super();
        this.callback = callback;
        this.row = row;
        this.nameView = nameView;
        this.rssiView = rssiView;
    }
}

/*
 * Shows one discovered BLE device as a table row: its saved nickname or else its reported name, a
 * signal bar cropped to the RSSI, and a select button. Clicking the button hands the row itself to
 * the iPetroneBLEListener, which can read the device address through getAddr. Nicknames come from
 * the SettingController singleton, keyed by the address that updateInfo stores, and
 * setSelectDevice only sets the button's selected state.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.common.controller.iPetroneBLEListener;
import co.kr.welletia.petrone.R;

public class TableRowPetroneBle extends FrameLayout {
    TextView petroneName;
    ImageView petroneRssi;
    Button buttonSelect;
    /**
     * Set by updateInfo. Until then it is null, and so is the nickname key that updateNickname
     * uses.
     */
    String petroneAddr;

    protected iPetroneBLEListener listener;

    public TableRowPetroneBle(Context context) {
        super(context);
        initView();
    }

    public TableRowPetroneBle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {

        inflate(getContext(), R.layout.petrone_ble_row, this);

        petroneName = (TextView) findViewById(R.id.cell_ble_title);
        petroneRssi = (ImageView) findViewById(R.id.cell_ble_rssi);
        buttonSelect = (Button) findViewById(R.id.cell_ble_select);
        buttonSelect.setOnClickListener(new Button.OnClickListener() {
            // 버튼 클릭시
            @Override
            public void onClick(View v) {

                onButtonSelect();
            }
        });
    }

    private void onButtonSelect() {
        if (listener != null) {
            listener.setSelectBLEDevice(this);
        }
    }

    public void setSelectDevice(boolean selected) {
        buttonSelect.setSelected(selected);
    }

    public String getAddr() {
        return petroneAddr;
    }

    public void updateInfo(String addr, String name, int rssi) {
        petroneAddr = addr;
        String nickname = SettingController.getInstance().getPetroneNickname(petroneAddr);
        if (nickname != null && nickname.length() > 0) {
            petroneName.setText(nickname);
        } else {
            petroneName.setText(name);
        }

        Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pairing_6);

        // The crop width is width*(rssi+100)/100, clamped to 1..width. A 200-pixel image with rssi
        // -60 keeps 80 pixels. Rssi -100 or lower keeps 1 pixel, so createBitmap never gets a zero
        // width, and rssi 0 or more keeps the whole image.
        int bitmapSize = Math.max(1, Math.min(mBitmap.getWidth(), mBitmap.getWidth() * (rssi + 100) / 100));
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, bitmapSize, mBitmap.getHeight());
        petroneRssi.setImageBitmap(mBitmap);

        petroneRssi.invalidate();
        invalidate();
    }

    public void updateNickname() {
        // Replaces the name only when a nickname is saved; otherwise the text shown keeps its
        // current value.
        String nickname = SettingController.getInstance().getPetroneNickname(petroneAddr);
        if (nickname != null && nickname.length() > 0) {
            petroneName.setText(nickname);
        }
    }

    public void updateRssi(int rssi) {
        // The full image is decoded again on each call and cropped by the same rule as in
        // updateInfo.
        Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pairing_6);

        int bitmapSize = Math.max(1, Math.min(mBitmap.getWidth(), mBitmap.getWidth() * (rssi + 100) / 100));
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, bitmapSize, mBitmap.getHeight());
        petroneRssi.setImageBitmap(mBitmap);

        petroneRssi.invalidate();
        invalidate();
    }

    public void setBLEDeviceListener(iPetroneBLEListener listener) {
        this.listener = listener;
    }
}

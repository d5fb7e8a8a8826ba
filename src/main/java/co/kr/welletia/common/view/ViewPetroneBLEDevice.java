/*
 * Presents a pick-and-connect list of nearby BLE devices. Detection callbacks fill a concurrent
 * map keyed by udid, and a 500 ms timer thread walks that map and posts messages to two UI
 * handlers, which append new rows or refresh the RSSI of existing ones. Picking a row enables
 * Connect and Change Name and records the row's address. Connect hands that address to the BLE
 * manager and replaces the list timer with a 50 ms progress timer; the view then either closes
 * once connected or, after 100 ticks, shows a failure alert and resumes list refreshing. The
 * single mRefreshTimer field is shared by both phases, so each phase cancels it before the next
 * one reassigns it.
 */
package co.kr.welletia.common.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.PetroneBleDevice;
import co.kr.welletia.common.controller.PetroneBleManager;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.common.controller.iPetroneBLEListener;
import co.kr.welletia.common.controller.iPetroneNicknameChangeListener;
import co.kr.welletia.petrone.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class ViewPetroneBLEDevice extends FrameLayout implements iPetroneBLEDetectListener, iPetroneBLEListener, iPetroneNicknameChangeListener {
	/**
	 * Written by the detection callbacks and iterated on the timer thread, so reads and writes can
	 * overlap; ConcurrentHashMap lets the iteration run without a ConcurrentModificationException.
	 */
	public final Map<Integer, PetroneBleDevice> mDevices = new ConcurrentHashMap<Integer, PetroneBleDevice>();

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, so rows are
	 * created there rather than on the timer thread.
	 */
	Handler addHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.obj != null){
				PetroneBleDevice device = (PetroneBleDevice)msg.obj;

				TableRowPetroneBle tableRow = new TableRowPetroneBle(getContext());
				tableRow.updateInfo(device.address, device.name, device.rssi);
				// Inside the anonymous Handler, this refers to the Handler, so the outer view is
				// passed through self.
				tableRow.setBLEDeviceListener(self);

				petroneDeviceList.addView(tableRow, petroneDeviceList.getChildCount());
			}
		}
	};

	/**
	 * Rows are matched by address, not udid, and every row with that address gets the new RSSI.
	 */
	Handler updateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.obj != null){
				PetroneBleDevice device = (PetroneBleDevice)msg.obj;
				for( int i = 0; i < petroneDeviceList.getChildCount(); i += 1){
					TableRowPetroneBle tableRow = (TableRowPetroneBle) petroneDeviceList.getChildAt(i);
					if(tableRow != null && tableRow.getAddr().equals(device.address)) tableRow.updateRssi(device.rssi);
				}
			}
		}
	};

	/**
	 * Holds either the 500 ms list-refresh timer or the 50 ms connect-progress timer, and is null
	 * while it is being swapped or after a finished attempt.
	 */
	Timer mRefreshTimer;

	private CircleProgressBar progressBar;
	private Button buttonConnect;
	private Button buttonChangeName;
	private FrameLayout frameProgress;
	private LinearLayout petroneDeviceList;

	Handler mHandler = new Handler();

	/**
	 * Address of the last row picked in setSelectBLEDevice; it is null until then and is passed to
	 * both connect and nickname editing.
	 */
	private String selecteAddr;
	private ViewPetroneBLEDevice self;

	public ViewPetroneBLEDevice(Context context) {
		super(context);
		initView();
	}

	public ViewPetroneBLEDevice(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ViewPetroneBLEDevice(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView(){
		inflate(getContext(), R.layout.petrone_ble_list, this);

		self = this;

		buttonConnect = (Button) findViewById(R.id.btn_ble_connect);
		buttonChangeName = (Button) findViewById(R.id.btn_ble_changename);
		buttonConnect.setOnTouchListener(new OnMenuTouchListener());
		buttonChangeName.setOnTouchListener(new OnMenuTouchListener());

		((Button) findViewById(R.id.btn_close)).setOnTouchListener(new OnMenuTouchListener());

		petroneDeviceList = (LinearLayout) findViewById(R.id.petroneDeviceList);

		mRefreshTimer = new Timer();
		// The first run is immediate, and runs repeat every 500 ms until onConnect or onClose
		// cancels the timer.
		mRefreshTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				refreshDeviceList();
			}
		}, 0, 500);

		frameProgress = (FrameLayout) findViewById(R.id.ble_progress);
		progressBar = (CircleProgressBar) findViewById(R.id.ble_progressBar);
	}


	// Runs on the timer thread; list changes are posted to the UI handlers.
	protected void refreshDeviceList() {
		if(mDevices.size() > 0) {
			for(PetroneBleDevice device : mDevices.values()) {
				if( device != null ) {
					// isNew goes false at the first row with this address, so at most one update
					// message is sent per device per pass; later matching rows are skipped.
					boolean isNew = true;
					for( int i = 0; i < petroneDeviceList.getChildCount(); i += 1){
						if(isNew == true) {
							TableRowPetroneBle tableRow = (TableRowPetroneBle) petroneDeviceList.getChildAt(i);
							if(tableRow != null && tableRow.getAddr().equals(device.address)) {
								Message msg = updateHandler.obtainMessage();
								msg.obj = device;
								updateHandler.sendMessage(msg);
								isNew = false;
							}
						}
					}

					// With no matching row, an add is queued, and the row appears once the UI
					// thread handles it.
					if(isNew == true) {
						Message msg = addHandler.obtainMessage();
						msg.obj = device;
						addHandler.sendMessage(msg);
					}
					// Called for every non-null device on every pass, whether it was added or
					// updated.
					device.updateTimer();
				}
			}
		}

	}

	private class OnMenuClickListener implements OnClickListener{

		public OnMenuClickListener(){
		}

		@Override
		public void onClick(View v) {
		}
	}

	/**
	 * Pressed feedback comes from hover state; an action runs only on a release, and only when
	 * that release lands inside the button.
	 */
	private class OnMenuTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A disabled button still consumes the touch, so nothing else responds to it.
			if(v.isEnabled() == false) return true;

			if(event.getAction() == MotionEvent.ACTION_DOWN){
				v.setHovered(true);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP){
				v.setHovered(false);

				// only act when the touch was released inside the button
				if(event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()){
					// For a 200×80 button, a release at (150, 90) fails the y < 80 test, so no
					// action runs.
					switch(v.getId()){
						case R.id.btn_close:
							PetroneSoundManager.getInstance().playCancel();
							onClose();
							break;
						case R.id.btn_ble_connect:
							PetroneSoundManager.getInstance().playOK();
                            onConnect();
							break;
						case R.id.btn_ble_changename:
							onShowChangeNickname();
							break;
					}
				}
			}
			// Consuming every event means no click listener on these buttons ever fires.
			return true;
		}

	}

	/**
	 * A known udid only has its RSSI refreshed. A new udid wraps the BluetoothDevice, and its row
	 * appears on the next timer pass.
	 */
	@Override
	public void onAddDevice(BluetoothDevice device, int rssi, int udid) {
		if(mDevices.containsKey(udid)){
			PetroneBleDevice petroneDevice = mDevices.get(udid);
			if(petroneDevice != null) petroneDevice.updateRssi(rssi);
		}
		else {
			PetroneBleDevice petroneDevice = new PetroneBleDevice(device, rssi);
			mDevices.put(udid, petroneDevice) ;
		}
	}

	/**
	 * Returns false and logs when the udid is unknown or maps to null, so the caller can tell the
	 * update was dropped.
	 */
	@Override
	public boolean onUpdateDevice(int udid, int rssi) {
		if(mDevices.containsKey(udid)){
			PetroneBleDevice device = mDevices.get(udid);
			if(device != null) {
				device.updateRssi(rssi);
				return true;
			}
		}

		Log.d("BLE Device", "not found update device");
		return false;
	}

	/**
	 * Only the map entry goes; a row already shown in the list stays.
	 */
	@Override
	public void onRemoveDevice(int udid) {
		if(mDevices.containsKey(udid)){
			mDevices.remove(udid);
		}
	}

	/**
	 * Enables both action buttons, marks only row v as selected and stores its address.
	 */
	@Override
	public void setSelectBLEDevice(View v) {
		buttonConnect.setEnabled(true);
		buttonChangeName.setEnabled(true);

		for(int i = 0; i < petroneDeviceList.getChildCount(); i += 1){
			TableRowPetroneBle tableRow = (TableRowPetroneBle)petroneDeviceList.getChildAt(i);

			if(tableRow != v) {
				tableRow.setSelectDevice(false);
			}
			else {
				selecteAddr = tableRow.getAddr();
				tableRow.setSelectDevice(true);
			}
		}
	}

	private void changeName(){
        ViewPetroneNickname nickname = new ViewPetroneNickname(getContext());
        addView(nickname, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        nickname.setTargetUDID(selecteAddr);
	}

	/**
	 * The list timer is cancelled before progress starts, so the two timers never run together.
	 * Progress rises by 1 per 50 ms tick, so 100 ticks make a timeout of about 5 seconds.
	 */
	private void onConnect(){
		PetroneBleManager.getInstance().connectDevice(selecteAddr);
		frameProgress.setVisibility(View.VISIBLE);

		mRefreshTimer.cancel();
		mRefreshTimer.purge();
		mRefreshTimer = null;

		progressBar.setProgress(0);
		mRefreshTimer = new Timer();
		mRefreshTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				refreshProgress();
			}
		}, 0, 50);

	}

	/**
	 * Runs on the timer thread. While not connected, it sends one tick to progressHandler. Once
	 * connected, it ends the timer and closes 50 ms later through mHandler.
	 */
	private void refreshProgress(){
		if(!DroneController.getInstance().isConnected())progressHandler.sendEmptyMessage(0);
		else{
		    mRefreshTimer.cancel();
		    mRefreshTimer.purge();
		    mRefreshTimer = null;
		    mHandler.postDelayed(new Runnable(){
				@Override
		        public void run() {
					onClose();
		        }
		    }, 50);
		}
	}

	/**
	 * Reaching 100 ends the attempt: close if connected by then, otherwise restart the 500 ms list
	 * refresh, show the failure alert and hide the progress overlay. A tick still queued when
	 * refreshProgress has already ended the attempt (the timer is gone) does nothing.
	 */
	private Handler progressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(progressBar.getProgress() < 100){
				progressBar.setProgress(progressBar.getProgress() + 1);
			}
			else if(mRefreshTimer != null) {
				mRefreshTimer.cancel();
				mRefreshTimer.purge();
				mRefreshTimer = null;

				if(DroneController.getInstance().isConnected()){
					mHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
							onClose();
						}
					}, 100);
				}
				else {
					// Restarts the list refresh so another device can be picked and tried.
					mRefreshTimer = new Timer();
					mRefreshTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							refreshDeviceList();
						}
					}, 0, 500);

					PetroneAlert alert = new PetroneAlert(getContext());
		            addView(alert, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		            alert.setMessage(R.string.messageConnectionFailed);

					frameProgress.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	/**
	 * Stops scanning, the running timer and the manager's listener before this view leaves its
	 * parent. A second close (Close tapped as the link completes) finds no parent and removes nothing.
	 */
	private void onClose(){
		PetroneBleManager.getInstance().onStopScan();
		PetroneBleManager.getInstance().setPetroneBLEListener(null);
		if(mRefreshTimer != null) mRefreshTimer.cancel();

		ViewGroup parent = (ViewGroup) getParent();
		if(parent != null) parent.removeView(this);
	}

	/**
	 * Registers this view for onPetroneNicknameChanged, then overlays the nickname editor on the
	 * currently selected address.
	 */
	public void onShowChangeNickname(){
        ViewPetroneNickname nickname = new ViewPetroneNickname(getContext());
        nickname.onSetNicknameListener(this);
        addView(nickname, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        nickname.setTargetUDID(selecteAddr);
	}

	/**
	 * Detaches without stopping the timer, the scan or the manager's listener, unlike onClose.
	 */
	public void onRemoveSelf(){
		ViewGroup parent = (ViewGroup) getParent();
		parent.removeView(this);
	}

	/**
	 * Refreshes each row whose address equals selecteAddr, then saves settings to the private
	 * "petrone_setting" preferences.
	 */
	@Override
	public void onPetroneNicknameChanged() {
		for( int i = 0; i < petroneDeviceList.getChildCount(); i += 1){
			TableRowPetroneBle tableRow = (TableRowPetroneBle)petroneDeviceList.getChildAt(i);
			if(tableRow != null && tableRow.getAddr().compareTo(selecteAddr) == 0){
				tableRow.updateNickname();
				SettingController.getInstance().SavePreference(getContext().getApplicationContext(), getContext().getSharedPreferences("petrone_setting", Context.MODE_PRIVATE));
			}
		}
	}
}

/*
 * Keeps one shared Socket.IO client for a team battle room and mirrors the room's state in public
 * fields and two four-slot player arrays. Outgoing requests each emit one event carrying the local
 * user's info, but only while connected; onRoomJoin and onCreateRoom instead start a connect and
 * retry every second. Incoming events go to a single registered listener, and "roominfo" first
 * rewrites the team slots, counters and myinfo before notifying it. The connecting flag is set by
 * tryConnect and cleared by the connection outcome handlers, and it keeps onConnect from replacing
 * a connect that is still pending.
 */
package co.kr.welletia.common.controller;

import android.os.Handler;
import android.util.Log;

import co.kr.welletia.common.view.BattlePlayer;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PetroneBattleController {
	/**
	 * Created lazily by getInstance; the constructor is public as well, so other instances can
	 * exist beside this one.
	 */
	private static PetroneBattleController mInstance = null;
	private static final String TAG = PetroneBattleController.class.getName();
	
	/**
	 * Only one listener is held and setPetroneListener replaces it; every handler that calls it
	 * checks it for null first.
	 */
	iPetroneBattleNetworkListener networkListener;
	Socket socket = null;
	volatile boolean connecting = false;	// set while a connect started by tryConnect has no answer yet
	/**
	 * Built with no Looper argument, so it posts to the Looper of the thread that constructs the
	 * controller; tryConnect and the retry loops run on that thread.
	 */
	Handler connectionHandler = new Handler();
	
	/**
	 * These four start at 0, are overwritten by each roominfo message, and otherwise keep their
	 * last values.
	 */
	public int master = 0;
	public int roomid = 0;
	public int status = 0;
	public int memberCounter = 0; 
	
	/**
	 * Parses the payload as JSON text and copies count, rid, status and master. It then walks
	 * slots 0 to 3 of both teams' members arrays: a member with uid above 0 fills or refreshes its
	 * slot, and a member whose uid matches DroneStatus is also copied into myinfo; any other slot
	 * is cleared. A JSONException, such as a members array with fewer than four entries, stops the
	 * walk with the earlier slots already updated, and onRecvRoominfo is still called. Nothing is
	 * parsed while no listener is set.
	 */
	Emitter.Listener mRoominfoListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			if(networkListener != null){
				try{
					if(args != null && args[0] != null){
						JSONObject roominfo = new JSONObject((String)args[0]);
						
						memberCounter = roominfo.getInt("count");
						
						roomid = roominfo.getInt("rid");
						status = roominfo.getInt("status");
						master = roominfo.getInt("master");
						
						JSONObject redTeamObj = roominfo.getJSONObject("red");
						JSONObject blueTeamObj = roominfo.getJSONObject("blue");
						
						JSONArray arrayRed = redTeamObj.getJSONArray("members");
						JSONArray arrayBlue = blueTeamObj.getJSONArray("members");
						
						for(int idx=0; idx < 4; idx++){
							JSONObject objRed = arrayRed.getJSONObject(idx);
							
							if(objRed != null && objRed.getInt("uid") > 0) {
								// The constructor fills every slot, and the arrays are public;
								// this creates a player only when a slot has been set to null
								// elsewhere.
								if(redteam[idx] == null){
									redteam[idx] = new BattlePlayer();
								} 
								redteam[idx].setPlayer(true, objRed);
								
								
								if(redteam[idx].getUID() == DroneStatus.getInstance().uid){
									myinfo.setPlayer(true, redteam[idx].getUID(), redteam[idx].getNickname(), redteam[idx].getMaxHP(), redteam[idx].getHP(), redteam[idx].getCharacter(), redteam[idx].getLevel());
								}
							} else {
								if(redteam[idx] != null) redteam[idx].clear();
							}
							
							JSONObject objBlue = arrayBlue.getJSONObject(idx);
							
							if(objBlue != null && objBlue.getInt("uid") > 0) {
								if(blueteam[idx] == null){
									blueteam[idx] = new BattlePlayer();
								} 
								blueteam[idx].setPlayer(false, objBlue);
								
								if(blueteam[idx].getUID() == DroneStatus.getInstance().uid){
									myinfo.setPlayer(false, blueteam[idx].getUID(), blueteam[idx].getNickname(), blueteam[idx].getMaxHP(), blueteam[idx].getHP(), blueteam[idx].getCharacter(), blueteam[idx].getLevel());
								}
							} else {
								if(blueteam[idx] != null) blueteam[idx].clear();
							}
						}
					}
				} catch(JSONException ex){
					Log.d(TAG, "Roominfo "+ex.toString());
				}
				networkListener.onRecvRoominfo();
			}
		}
	};
	
	
	/**
	 * Four slots per team; the constructor fills every slot with a team-tagged player, so
	 * getPlayerInfo calls getUID without null checks.
	 */
	public BattlePlayer[] redteam = new BattlePlayer[4];
	public BattlePlayer[] blueteam = new BattlePlayer[4];
	public BattlePlayer myinfo;
	
	/**
	 * Synchronized so that callers racing on the first call create only one instance.
	 */
	public static synchronized PetroneBattleController getInstance(){
		if(mInstance == null){
			mInstance = new PetroneBattleController();
		}
		return mInstance;
	}
	
	public PetroneBattleController(){
		for(int i=0; i < 4; i++){
			redteam[i] = new BattlePlayer();
			redteam[i].setTeam(true);
			blueteam[i] = new BattlePlayer();
			blueteam[i].setTeam(false);
		}
		myinfo = new BattlePlayer();
	}
	
	public void onConnect(){
		// A connect still under way is left to finish; closing it for a new one would never let
		// a slow server answer.
		if(socket == null || (!socket.connected() && !connecting)){
			// The check runs on the caller's thread, but tryConnect runs later on the handler's
			// thread. For example, a null socket passes, while an unconnected socket with
			// connecting true is left alone.
			connectionHandler.post(new Runnable() {
				@Override
				public void run() {
					tryConnect();
				}
			});
		}
	}

	public boolean isConnected(){
		return socket != null && socket.connected();
	}

	/**
	 * Leaves socket null, so isConnected returns false and the next onConnect starts a fresh
	 * connect whatever the connecting flag says.
	 */
	public void connectionClose(){
		if(socket != null){
			socket.disconnect();
			socket.close();
			socket = null;
		}
	}
	
	/**
	 * Builds a new socket with automatic reconnection off and a 5000 ms connect timeout, so the
	 * only retries are the 1000 ms loops in onRoomJoin and onCreateRoom. Any earlier socket is
	 * closed first. All handlers are registered before connect is called, so no answer can arrive
	 * unhandled.
	 */
	private void tryConnect() {
		IO.Options opts = new IO.Options();
		// forceNew gives this socket its own manager rather than sharing one with an earlier
		// socket for the same address.
		opts.forceNew = true;
		opts.reconnection = false;
		opts.timeout = 5000;
		opts.port = 8000;

		if(socket != null) {
			socket.close();
			socket = null;
		}

		
		
		socket = IO.socket(URI.create(AddressSetting.map("http://203.0.113.10:8000/petrone_battle")), opts);
		// Each transport the manager creates gets a hook that replaces the User-Agent header on
		// its HTTP requests.
		socket.io().on("transport", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				Transport transport = (Transport) args[0];
				transport.on("requestHeaders", new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						@SuppressWarnings("unchecked")
						Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
						// Modify request headers
						headers.put("User-Agent", Arrays.asList("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.152 Safari/537.36"));
					}
				});
			}
		});
		socket.on("connect", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				connecting = false;
				Log.d(TAG,  "Connected");
			}
		}).on("join", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				// Expects the server to send the join payload as a String, and passes it on
				// unparsed.
				if (networkListener != null) networkListener.onJoinRoom((String) args[0]);
			}
		}).on("roominfo", mRoominfoListener).on("startBattle", new Emitter.Listener() {				// 게임시작
			@Override
			public void call(Object... args) {
					if(networkListener != null) networkListener.onStartBattle();
			}
		}).on("endbattle", new Emitter.Listener() {
			@Override
			public void call(Object... args) {																					// 게임 종료
				// The first argument must be a Boolean; what it means is left to the listener.
				if(networkListener != null && args != null) networkListener.onEndBattle((Boolean)args[0]);
			}
		}).on("exitRoom", new Emitter.Listener() {
			@Override
			public void call(Object... args) {		// 방나감
			}
		}).on("selectteam", new Emitter.Listener() {
			@Override
			public void call(Object... args) {																			// 팀 바꿈
				if(networkListener != null && args != null && args[0] != null) networkListener.onChangeTeam((String)args[0]);
			}
		}).on("selectmode", new Emitter.Listener() {
			@Override
			public void call(Object... args) {																			// 캐릭터 바꿈
				if(networkListener != null) {

				}
			}
		})
		.on("useitem", new Emitter.Listener() {
			@Override
			public void call(Object... args) {																			// 아이템 사용
				if (networkListener != null) networkListener.onUseItem((String) args[0]);
			}
		}).on("ready", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if (networkListener != null) networkListener.onReady((String) args[0]);
			}
		})
		.on("disconnect", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				// Disconnect, error and connect_timeout all report onDisconnectFromServer, while
				// connect_error only clears the flag.
				connecting = false;
				if (networkListener != null) networkListener.onDisconnectFromServer();
				Log.d(TAG, "EVENT_DISCONNECT");
			}
		})
		.on("error", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				connecting = false;
				if (networkListener != null) networkListener.onDisconnectFromServer();
				Log.d(TAG, "EVENT_ERROR");
			}
		})
		.on("connect_error", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				connecting = false;
			}
		})
		.on("connect_timeout", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				connecting = false;
				if (networkListener != null) networkListener.onDisconnectFromServer();
				Log.d(TAG, "EVENT_TIMEOUT ERROR");
			}
		});
		// Set before connect so that an onConnect arriving in the meantime sees a pending attempt
		// and does not start a second one.
		connecting = true;
		socket.connect();
	}
	
	/**
	 * If not connected, this starts a connect and retries every 1000 ms, as onCreateRoom does.
	 */
	public void onRoomJoin(final int roomid){
		if(socket != null && socket.connected()){
			try {
				// The payload is built as JSON text with unquoted keys, which org.json's lenient
				// parser accepts. getUserinfo's text is inserted as is, so it must itself be valid
				// JSON; otherwise the JSONException is logged and nothing is sent. For roomid 7
				// the text reads {roomid:7, userinfo:...}.
				socket.emit("join", new JSONObject(String.format("{roomid:%d, userinfo:%s}", roomid, DroneStatus.getInstance().getUserinfo())));								// 방입장
			} catch (JSONException e) {
				Log.d(TAG, "onRoomJoin failed");
			}
		} else {
			onConnect();
			connectionHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onRoomJoin(roomid);
				}
			}, 1000);
		}
	}
	
	public void onRoomExit(){
		// Like every emit method below, this sends only while connected and otherwise drops the
		// request silently, with no retry.
		if(socket != null && socket.connected()){
			try {
				socket.emit("exitRoom", new JSONObject(String.format("{userinfo:%s}", DroneStatus.getInstance().getUserinfo())));								// 방 퇴장
			} catch (JSONException e) {
				Log.d(TAG, "onRoomExit failed");
			}
		}
	}

	public void onStartBattle() {
		if(socket != null && socket.connected()){
			try {
				socket.emit("start", new JSONObject(String.format("{userinfo:%s}", DroneStatus.getInstance().getUserinfo())));								// 게임시작 요청
			} catch (JSONException e) {
				Log.d(TAG, "onRoomJoin failed");
			}
		}
	}
	
	public void onReadyBattle(boolean ready) {
		if(socket != null && socket.connected()){
			try {
				// %b writes true or false, which the parser reads as a boolean.
				socket.emit("ready", new JSONObject(String.format("{ready:%b, userinfo:%s}", ready, DroneStatus.getInstance().getUserinfo())));
			} catch (JSONException e) {
				Log.d(TAG, "onReadyBattle failed");
			}
		}
	}

	public void onChangeTeam(boolean isRedTeam){
		if(socket != null && socket.connected()){
			try {
				// team is true for red and false for blue.
				socket.emit("selectteam", new JSONObject(String.format("{team:%b, userinfo:%s}", isRedTeam, DroneStatus.getInstance().getUserinfo())));				// 팀변경 요청
			} catch (JSONException e) {
				Log.d(TAG, "onChangeTeam failed");
			}
		}
	}

	public void onChangeMode(int character){
		if(socket != null && socket.connected()){
			try {
				socket.emit("selectmode", new JSONObject(String.format("{mode:%d, userinfo:%s}", character, DroneStatus.getInstance().getUserinfo())));
			} catch (JSONException e) {
				Log.d(TAG, "onChangeMode failed");
			}
		}
	}
	
	public void onSendDamage(int damage) {
		if (socket != null && socket.connected()) {
			try {
				socket.emit("damage", new JSONObject(String.format("{damage:%d, userinfo:%s}", damage, DroneStatus.getInstance().getUserinfo())));
			} catch (JSONException e) {
				Log.d(TAG, "onChangeMode failed");
			}
		}
	}

	public void onReadyForBattle(){
		if(socket != null && socket.connected()){
			try {
				socket.emit("readyForBattle", new JSONObject(String.format("{userinfo:%s}", DroneStatus.getInstance().getUserinfo())));
			} catch (JSONException e){
				Log.d(TAG, "onChangeMode failed");
			}
		}
	}
	
	public void onRecvIRDamage(int attacker, int itemID){
		if(socket != null && socket.connected()){
			try{
				// atk and item are sent as given, with no range check here.
				socket.emit("recvIRDamage", new JSONObject(String.format("{atk:%d, item:%d, userinfo:%s}", attacker, itemID, DroneStatus.getInstance().getUserinfo())));
			} catch(JSONException e){
				Log.d(TAG, "onRecvIRDamage failed");
			}
		}
	}

	public void onUseItem(int itemID){
		if(socket != null && socket.connected()){
			try {
				socket.emit("useitem", new JSONObject(String.format("{ item:%d, userinfo:%s}", itemID, DroneStatus.getInstance().getUserinfo())));								// 아이템 사용
			} catch (JSONException e) {
				Log.d(TAG, "onUseItem failed");
			}
		}
	}

	public void onRemoveItem(int itemID){
		if(socket != null && socket.connected()){
			try {
				socket.emit("removeitem", new JSONObject(String.format("{ item:%d, userinfo:%s}", itemID, DroneStatus.getInstance().getUserinfo())));								// 아이템 제거
			} catch (JSONException e) {
				Log.d(TAG, "onRemoveItem failed : " + e.toString());
			}
		}
	}

	public void onCreateRoom(){
		if(socket != null && socket.connected()){
			try {
				socket.emit("createRoom", new JSONObject(String.format("{userinfo:%s}", DroneStatus.getInstance().getUserinfo())));		// 방만들기
			} catch (JSONException e) {
				// Logs the exact payload text that failed to parse, ahead of the error itself.
				Log.d(TAG, String.format("{userinfo:%s}", DroneStatus.getInstance().getUserinfo()));
				Log.d(TAG, "onCreateRoom failed : " + e.toString());
			}
		} else {
			onConnect();
			// While disconnected, this retries every 1000 ms with no limit, and each retry starts
			// a connect unless one is under way.
			connectionHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onCreateRoom();
				}
			}, 1000);
		}
	}

	public void onUpdateHP(int hp){
		if(socket != null && socket.connected()){
			try {
				socket.emit("updateHP", new JSONObject(String.format("{ hp:%d, userinfo:%s}", hp, DroneStatus.getInstance().getUserinfo())));
			} catch (JSONException e) {
				Log.d(TAG, "onUpdateHP failed : " + e.toString());
			}
		}
	}
	
	/**
	 * Scans indices 0 to 3, checking the red slot before the blue one at each index. It returns
	 * the first player with that UID, or null when none matches.
	 */
	public BattlePlayer getPlayerInfo(int userid){
		for(int idx=0; idx<4; idx++){
			if(redteam[idx].getUID() == userid){
				return redteam[idx];
			} else if(blueteam[idx].getUID() == userid){
				return blueteam[idx];
			}
		}
		return null;
	}	
	
	public BattlePlayer getPlayerWithIndex(boolean onRed, int idx){
		// Indices outside 0 to 3 return null instead of throwing; for example, 4 or -1 gives null.
		if(idx < 0 || idx >= 4){
			return null;
		} else {
			if(onRed){
				return redteam[idx];
			} else {
				return blueteam[idx];
			}
		}
	}

	/**
	 * Passing null turns off all callbacks and also stops roominfo messages from being parsed.
	 */
	public void setPetroneListener(iPetroneBattleNetworkListener listener){
		networkListener = listener;
	}
}

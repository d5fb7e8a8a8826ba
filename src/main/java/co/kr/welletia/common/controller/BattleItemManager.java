/*
 * Loads the battle item definitions from a raw JSON resource into a map keyed by item ID and
 * serves lookups from it. getInstance lazily creates the one shared manager. initManager must run
 * with an Activity before getItem or getItemList return anything.
 */
package co.kr.welletia.common.controller;

import android.app.Activity;
import android.content.res.AssetManager;

import co.kr.welletia.petrone.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BattleItemManager {
	private static BattleItemManager instance;

	public static BattleItemManager getInstance()
	{
		if (instance == null) {
			instance = new BattleItemManager();
			return instance;
		}
		return instance;
	}

	private HashMap<Integer, BattleItemInfo> battleItems = new HashMap<Integer, BattleItemInfo>();
	private AssetManager mManager;

	public void initManager(Activity activity)
	{
		String json = loadJSONFromAsset(activity);
		// Text of 10 characters or fewer, or a failed read, counts as no data and leaves the map
		// unchanged.
		if (json != null && json.length() > 10) {
			try {
				JSONObject jsonRoot = new JSONObject(json);
				if (jsonRoot != null) {
					if (!jsonRoot.isNull("items")) {
						JSONArray arrayItems = jsonRoot.getJSONArray("items");
						if (arrayItems != null && arrayItems.length() > 0) {
							BattleItemInfo itemInfo;
							for (int index = 0; index < arrayItems.length(); index++) {
								itemInfo = new BattleItemInfo(arrayItems.getJSONObject(index));
								// A later item with the same ID replaces an earlier one. On a
								// parse error, items added so far stay in the map.
								battleItems.put(itemInfo.getItemID(), itemInfo);
							}
						}
					}
				}
			} catch (JSONException e) {
			}
		}
	}

	public HashMap<Integer, BattleItemInfo> getItemList()
	{
		// Returns the live map, so a caller's changes affect later lookups.
		return battleItems;
	}

	public BattleItemInfo getItem(int itemid)
	{
		// Returns null when the ID is unknown or initManager has not run.
		return battleItems.get(itemid);
	}

	public String loadJSONFromAsset(Activity activity) {
		String json = null;
		try {
			InputStream is = activity.getResources().openRawResource(R.raw.petroneitems);
			// The buffer is sized from available() and filled by a single read call.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			json = null;
		} catch (Exception ex) {
			ex.printStackTrace();
			json = null;
		}
		return json;
	}
}

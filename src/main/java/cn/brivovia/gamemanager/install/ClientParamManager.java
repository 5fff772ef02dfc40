/*
 * Holds client parameters fetched from the server. loadLocal parses the JSON cached in preferences
 * on a background thread. refresh starts a LoadClientParamTask from the UI thread once two days
 * have passed since the saved check time. Both paths end in applyParams, which clears
 * ClientParamStore, refills it and calls the listeners registered for each stored key under
 * listenerLock. The loading flag keeps a refresh made during a running load from starting another.
 */
package cn.brivovia.gamemanager.install;

import android.content.Context;
import android.content.SharedPreferences;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientParamManager implements ClientParamSource {

    private final String prefKey = "pref_flex_client_param";

    private final String configPath = "/api/client.basic.config.list";

    /**
     * Read from preferences by refresh and sent by LoadClientParamTask as the request's lastTime.
     */
    long lastCheckTime;

    /**
     * Set when a load starts and cleared in LoadClientParamTask.onPostExecute, so a refresh during
     * a running load starts nothing.
     */
    boolean loading = false;

    /**
     * Maps a parameter key to the listeners called when applyParams stores a value for it; guarded
     * by listenerLock.
     */
    private HashMap<String, HashSet<ParamChangeListener>> listeners = new HashMap<String, HashSet<ParamChangeListener>>();

    private final Object listenerLock = new Object();

    Context context;

    LoadClientParamTask loadTask;

    public ClientParamManager(Context context) {
        this.context = context;
    }

    @Override
    public void loadLocal() {
        ThreadUtil.runInBackground(new LocalParamLoader(this));
    }

    @Override
    public void refresh() {
        SharedPreferences sp = BrivoViaClientApplication.getInstance().getPrefs();
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        // A fixed past moment used when no check time is saved, so a first refresh passes the
        // interval test.
        cal.set(2013, 0, 1, 0, 0);
        long defValue = cal.getTimeInMillis();
        this.lastCheckTime = sp.getLong("pref_check_client_param_last_time", defValue);
        // 间隔两天
        if (!this.loading && now - this.lastCheckTime > 172800000L) {
            this.loading = true;
            ThreadUtil.runOnUiThread(new RemoteLoadStarter(this));
        }
    }

    void applyParams(JSONArray valueList) {
        // The store is cleared even when valueList is null, so a bad or missing list empties it.
        // After the clear, oldValue below is null for each key, so every entry with both fields is
        // stored and its listeners are called.
        ClientParamStore.clear();
        if (valueList != null) {
            int size = valueList == null ? 0 : valueList.length();
            for (int i = 0; i < size; ++i) {
                JSONObject element;
                try {
                    element = valueList.getJSONObject(i);
                    String key = element.getString("key");
                    String value = element.getString("value");
                    if (key != null && value != null) {
                        String oldValue = ClientParamStore.getString(key);
                        if (!value.equalsIgnoreCase(oldValue)) {
                            ClientParamStore.put(key, value);
                            Logger.verbose("value changes! notify value change to user:" + value);
                            // notify to user.
                            synchronized (listenerLock) {
                                HashSet<ParamChangeListener> set = listeners.get(key);
                                if (set != null) {
                                    // Listeners run on the caller's thread, the background loader
                                    // or the AsyncTask worker, while listenerLock is held.
                                    for (ParamChangeListener listener : set) {
                                        listener.onChanged(key, value);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // An element without key or value throws JSONException and is skipped without
                    // stopping the loop.
                    continue;
                }
            }
        }
    }

    /**
     * A null string leaves the store untouched. A parse failure is logged and null is passed on,
     * which empties the store.
     */
    void parseAndApply(String json) {
        if (json != null) {
            JSONArray result = null;
            try {
                result = new JSONArray(json);
            } catch (JSONException e) {
                Logger.error("failed to setClientParam : " + e);
            }
            applyParams(result);
        }
    }

    @Override
    public void addListener(String key, ParamChangeListener listener) {
        synchronized (listenerLock) {
            HashSet<ParamChangeListener> set = listeners.get(key);
            // The set for a key is created on first registration; adding the same listener twice
            // keeps one entry.
            if (set == null) {
                set = new HashSet<ParamChangeListener>();
                listeners.put(key, set);
            }
            set.add(listener);
        }
    }
}

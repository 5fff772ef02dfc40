/*
 * Feeds a search-suggestion list in one of two modes, chosen by showingHistory: the user's past
 * keywords, kept newest first in memory, or remote items from a JSON array. History mode adds one
 * extra row for the clear button, which getView detects by its position. History moves to and from
 * storage as one backquote-separated string through joinHistory and loadHistory. clearHistory also
 * deletes the stored copy from the BrivoViaClient preferences. setRemoteItems and showHistory
 * switch between the modes and refresh the list.
 */
package cn.brivovia.gamemanager.page;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brivovia.game1.R;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Search history/associative key words list adapter.
 */
class SearchHistoryAdapter extends BaseAdapter {
    /**
     * Newest keyword first; addHistory keeps it at most MAX_HISTORY long.
     */
    private LinkedList history = new LinkedList();

    final SearchHistoryPage page;
    /**
     * True shows history and false shows remoteItems; remoteItems is kept when switching back to
     * history.
     */
    boolean showingHistory = true;
    private JSONArray remoteItems;
    /**
     * Orders strings by length, shortest first.
     */
    Comparator comparator = new LengthComparator(this);

    SearchHistoryAdapter(SearchHistoryPage page) {
        this.page = page;
    }

    public boolean isShowingHistory() {
        return showingHistory;
    }

    /**
     * Join history to a string split by ` character
     *
     * @return the joined history, or null if there is none
     */
    final String joinHistory() {
        // Stays null when the history is empty.
        String keywords = null;
        if (history.size() > 0) {
            StringBuilder builder = new StringBuilder();
            int index = 0;
            for (Object keyword : history) {
                builder.append((String) keyword);
                index++;
                // The separator goes only between entries, so ["b", "a"] joins to "b`a" with no
                // trailing backquote.
                if (index < history.size()) {
                    builder.append('`');
                }
            }
            keywords = builder.toString();
        }
        return keywords;
    }

    void loadHistory(String history) {
        // StringTokenizer drops empty tokens, so "a``b" loads as two entries, and a keyword
        // containing a backquote comes back split. Tokens are appended to whatever history already
        // holds, with no dedup and no MAX_HISTORY limit.
        StringTokenizer tokenizer = new StringTokenizer(history, "`");
        while (tokenizer.hasMoreTokens()) {
            String str = tokenizer.nextToken();
            this.history.add(str);
        }
    }

    final void clearHistory() {
        history.clear();
        // This is the same preferences file and key that SettingsFragment and ClearCacheRunnable
        // use, so either path removes the stored copy.
        SharedPreferences prefs = page.context.getSharedPreferences("BrivoViaClient", Activity.MODE_PRIVATE);
        prefs.edit().remove("search_history").commit();
        notifyDataSetChanged();
    }

    private static final int MAX_HISTORY = 30;

    final void addHistory(String keyword) {
        // indexOf compares with equals, so a repeated keyword moves to the front instead of being
        // duplicated, and the size stays the same.
        int index = history.indexOf(keyword);
        if (index != -1) {
            history.addFirst(history.remove(index));
        } else {
            // Eviction happens only for a new keyword: with 30 entries, adding an unseen one drops
            // the oldest and the count stays 30. The list is not refreshed here.
            if (history.size() >= MAX_HISTORY) {
                history.removeLast();
            }
            history.addFirst(keyword);
        }
    }

    void setRemoteItems(JSONArray remoteItems) {
        showingHistory = false;
        this.remoteItems = remoteItems;
        notifyDataSetChanged();
    }

    final void showHistory() {
        showingHistory = true;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (showingHistory) {
            // The + 1 is the clear-button row after the last keyword. Three keywords give four
            // rows, and an empty history gives none, not even the button.
            return history.size() > 0 ? history.size() + 1 : 0;
        } else {
            // The count is 0 until setRemoteItems has supplied an array.
            return remoteItems != null ? remoteItems.length() : 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (showingHistory) {
            // getView checks for the clear-button position before it calls this method.
            return history.get(position);
        } else {
            try {
                // Returns the item's "name". A missing key or a bad entry is printed and yields
                // null.
                return remoteItems.getJSONObject(position).getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered. The holder caches its child
            // views, and the page is the one click listener for the three clickable children.
            convertView = LayoutInflater.from(page.context).inflate(R.layout.home_brivovia_search_history_listview_item,
                    null);
            SearchHistoryViewHolder holder = new SearchHistoryViewHolder(page);
            holder.icon = (ImageView) convertView.findViewById(R.id.btnItemIcon);
            holder.keyword = (TextView) convertView.findViewById(R.id.tvKeyword);
            holder.addIcon = (ImageView) convertView.findViewById(R.id.btnItemAdd);
            holder.addIcon.setOnClickListener(page);
            holder.addBackgroundIcon = (ImageView) convertView.findViewById(R.id.btnItemAddBG);
            holder.addBackgroundIcon.setOnClickListener(page);
            holder.clearButton = (Button) convertView.findViewById(R.id.btnClearHistory);
            holder.clearButton.setOnClickListener(page);
            convertView.setTag(holder);
        }

        SearchHistoryViewHolder holder = (SearchHistoryViewHolder) convertView.getTag();
        // A recycled row may have shown either kind of row before, so each branch sets the
        // visibility of every child.
        if (showingHistory && position >= history.size()) {
            holder.icon.setVisibility(View.GONE);
            holder.keyword.setText("");
            holder.addIcon.setVisibility(View.GONE);
            holder.addBackgroundIcon.setVisibility(View.GONE);
            holder.clearButton.setVisibility(View.VISIBLE);
        } else {
            holder.keyword.setText((String) getItem(position));
            holder.keyword.setTextColor(page.resources.getColor(R.color.black));
            holder.keyword.setGravity(Gravity.LEFT);
            holder.icon.setVisibility(View.VISIBLE);
            // Uses search_icon_time in history mode and search_icon_detail in remote mode.
            if (isShowingHistory()) {
                holder.icon.setImageResource(R.drawable.search_icon_time);
            } else {
                holder.icon.setImageResource(R.drawable.search_icon_detail);
            }
            holder.addIcon.setVisibility(View.VISIBLE);
            holder.addBackgroundIcon.setVisibility(View.VISIBLE);
            holder.clearButton.setVisibility(View.GONE);
        }
        return convertView;
    }

    public int getGameId(int position) {
        try {
            // Reads "gameid" of the remote item at position; on a JSON error it prints the error
            // and returns 0.
            return remoteItems.getJSONObject(position).getInt("gameid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
}

/*
 * Runs a search bar made of an input field, an action button and a history list, and swaps the
 * history list with a result view. Typing filters the history and turns the button into a go
 * button. Clicking the button or a history entry hides the keyboard, records the input in the
 * history and passes it, with an action type, to the Command. History is kept in memory newest
 * first and stored in the default shared preferences under the given key as one "/"-joined string.
 */
package com.xiaomi.xshare.framewrap.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.xshare.R;

import java.util.LinkedList;

public class SearchBarController {

    public interface Command{
        void doSearch(String keyword, int type);
    }

    public static final int R_SEARCH_ACTION_ID = R.id.search_action;
    public static final int R_SEARCH_INPUT_ID = R.id.search_input;
    public static final int R_SEARCH_HISTORY_ID = R.id.search_history_view;

    public static final int SEARCH_GO = 0;
    public static final int SEARCH_CANCEL = 1;

    private static final int MAX_HISTROY_AUTO_COMPLETE = 20;
    /**
     * Entries are joined with this separator when saved and split on it when loaded, so "a/b/"
     * reads back as "a" and "b", because split drops trailing empty strings.
     */
    private final String HISTROY_SPLIT = "/";

    protected final View mSearchBar;
    protected final View mSearchResult;
    protected final String mPreferenceKey;
    protected final TextView mTextViewAction;
    protected final OnSearchAction mSearchAction;
    protected final EditText mSearchInput;
    protected final ListView mHistoryList;

    protected SearchHistroyAdapter mSearchHistoryAdapter;
    protected final LinkedList<String> mSearchHistroy;
    /**
     * The subset of mSearchHistroy that the adapter shows; updateAdapter rebuilds it on every
     * filter change.
     */
    protected LinkedList<String> mFilterSearchHistory;
    protected final Command mCommand;
    /**
     * The trimmed text of the last search, also passed to provider-change listeners in the
     * subclass.
     */
    protected String mLastSearch;

    public SearchBarController(View searchBarView, View responseView, String pref, Command command) {
        mSearchBar = searchBarView;
        mSearchResult = responseView;
        mPreferenceKey = pref;
        mCommand = command;

        mSearchHistroy = new LinkedList<String>();
        mFilterSearchHistory = new LinkedList<String>();
        // History is loaded before the views are looked up; it needs only mSearchBar's context and
        // mPreferenceKey, which are both assigned above.
        initializeSearchHistroy();

        mTextViewAction = (TextView) searchBarView.findViewById(R_SEARCH_ACTION_ID);

        // The action starts as cancel to match an empty input; the text watcher then switches it
        // between cancel and go.
        mSearchAction = new OnSearchAction(SEARCH_CANCEL);
        mTextViewAction.setOnClickListener(mSearchAction);

        mSearchInput = (EditText) searchBarView.findViewById(R_SEARCH_INPUT_ID);

        mHistoryList = (ListView) searchBarView.findViewById(R_SEARCH_HISTORY_ID);
        mHistoryList.setOnItemClickListener(new OnHistoryItemClick());
        // The watcher calls updateAdapter, which uses mSearchHistoryAdapter; the adapter is
        // created just below, before the user can type.
        setSearchActionAnim();

        mSearchHistoryAdapter = new SearchHistroyAdapter();
        mHistoryList.setAdapter(mSearchHistoryAdapter);
    }

    public View getSearchBar() {
        return mSearchBar;
    }

    public void setLastSearchInput(String searchInput) {
        mLastSearch = searchInput;
    }

    public void setInputFocus() {
        mSearchInput.requestFocus();
        // Shows the whole history. toggleSoftInput flips the keyboard, so it shows the keyboard
        // when hidden and hides it when showing.
        updateAdapter(null);
        InputMethodManager mgr = (InputMethodManager) mSearchInput.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void setSearchActionAnim() {
        mSearchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit brings back the history list and hides the result view until the next
                // search.
                mHistoryList.setVisibility(View.VISIBLE);
                mSearchResult.setVisibility(View.GONE);
                if (TextUtils.isEmpty(s)) {
                    mTextViewAction.setText(R.string.cancel);
                    mSearchAction.setActionType(SEARCH_CANCEL);
                    updateAdapter(null);
                } else {
                    mTextViewAction.setText(R.string.search_go);
                    mTextViewAction.setBackgroundResource(R.drawable.blue_button);
                    mTextViewAction.setTextColor(Color.WHITE);
                    mSearchAction.setActionType(SEARCH_GO);
                    updateAdapter(s.toString().toLowerCase());
                }
            }
        });
    }

    private void searchAction(int actionType) {
        // With no Command set, clicks on the action button and on history entries do nothing.
        if (mCommand != null) {
            EditText editorInput = (EditText) mSearchBar.findViewById(R_SEARCH_INPUT_ID);
            InputMethodManager mgr = (InputMethodManager) mSearchBar.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(mSearchBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // The input is read trimmed and recorded in the history even when it is empty or the
            // action is cancel. The Command receives the action type and decides what to do.
            mLastSearch = editorInput.getText().toString().trim();
            updateSearchHistory(mLastSearch);
            mHistoryList.setVisibility(View.GONE);
            mSearchResult.setVisibility(View.VISIBLE);
            mCommand.doSearch(mLastSearch, actionType);
        }
    }

    private class OnHistoryItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long itemId) {
            // Positions past the filtered list can only be the extra clear-history row.
            if (position >= mFilterSearchHistory.size()) {
                clearSearchHistory();
            } else {
                mLastSearch = mFilterSearchHistory.get(position);
                // setText also fires the text watcher, which refilters the history by this entry;
                // the cursor is then put at the end before the search runs.
                mSearchInput.setText(mLastSearch);
                mSearchInput.setSelection(mLastSearch.length());
                searchAction(SEARCH_GO);
            }
        }
    }

    private class SearchHistroyAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public SearchHistroyAdapter() {
            mInflater = LayoutInflater.from(mSearchBar.getContext());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.search_history_item_view, parent, false);
            }
            // Recycled views may have been hidden as the clear row, so visibility is reset first.
            view.setVisibility(View.VISIBLE);
            TextView textView = (TextView) view;
            if (position < mFilterSearchHistory.size()) {
                textView.setText(mFilterSearchHistory.get(position));
            } else {
                textView.setText(R.string.clear_search_history);
                String searchInput = mSearchInput.getText().toString();
                // The clear row is hidden while the input has text, so it shows only under the
                // unfiltered list.
                if (!TextUtils.isEmpty(searchInput)) {
                    textView.setVisibility(View.GONE);
                }
            }
            return view;
        }

        @Override
        public int getCount() {
            int count = mFilterSearchHistory.size();
            // The extra row depends on the full history, so a filter with no matches still leaves
            // only the clear row.
            if (!mSearchHistroy.isEmpty()) {
                count++;// for clear search history
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int positiom) {
            return 0;
        }

    }

    private class OnSearchAction implements View.OnClickListener {

        private int mActionType;

        public OnSearchAction(int actionType) {
            mActionType = actionType;
        }

        public void setActionType(int actionType) {
            mActionType = actionType;
        }

        @Override
        public void onClick(View v) {
            searchAction(mActionType);
        }
    }

    private void initializeSearchHistroy() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mSearchBar
                .getContext());
        String strHistroys = pref.getString(mPreferenceKey, null);
        if (strHistroys != null) {
            String[] histroys = strHistroys.split(HISTROY_SPLIT);
            if (histroys != null) {
                for (String his : histroys) {
                    mSearchHistroy.add(his);
                    mFilterSearchHistory.add(his);
                }
            }
        }
    }

    private void updateAdapter(String filter) {
        mFilterSearchHistory.clear();
        // Matching is a case-insensitive substring test: filter "ab" keeps "Tab" and "ABC" but not
        // "a b".
        if (TextUtils.isEmpty(filter)) {
            mFilterSearchHistory.addAll(mSearchHistroy);
        } else {
            filter = filter.trim().toLowerCase();
            for (String his : mSearchHistroy) {
                if (his.toLowerCase().indexOf(filter) != -1) {
                    mFilterSearchHistory.add(his);
                }
            }
        }
        mSearchHistoryAdapter.notifyDataSetChanged();
    }

    private void updateSearchHistory(String newSearch) {
        // The check is exact and case-sensitive. A repeated search is neither moved to the front
        // nor saved again, while "Foo" after "foo" adds a new entry.
        if (!mSearchHistroy.contains(newSearch)) {
            mSearchHistroy.add(0, newSearch);
            updateAdapter(newSearch);
            saveSearchHistroy();
        }
    }

    private void saveSearchHistroy() {
        if (!mSearchHistroy.isEmpty()) {
            StringBuilder historyBuilder = new StringBuilder();
            int count = 0;
            // Blank entries are skipped and at most 20 entries are written, newest first. The
            // in-memory list is not capped, so entries beyond 20 drop out only on the next load.
            for (String history : mSearchHistroy) {
                if (TextUtils.isEmpty(history.trim())) {
                    continue;
                }
                historyBuilder.append(history);
                historyBuilder.append(HISTROY_SPLIT);

                if (++count >= MAX_HISTROY_AUTO_COMPLETE) {
                    break;
                }
            }
            String res = historyBuilder.toString();
            if (res != null) {
                res = res.trim();
                // If every entry is blank, nothing is written and the stored value stays as it
                // was.
                if (res.length() == 0) {
                    return;
                }
            }
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mSearchBar.getContext());
            SharedPreferences.Editor ed = pref.edit();
            ed.putString(mPreferenceKey, res);
            ed.commit();
        }
    }

    private void clearSearchHistory() {
        // Both the memory list and the stored key are cleared, then the adapter empties so the
        // clear row disappears too.
        mSearchHistroy.clear();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mSearchBar.getContext());
        SharedPreferences.Editor ed = pref.edit();
        ed.remove(mPreferenceKey);
        ed.commit();
        updateAdapter(null);
    }
}

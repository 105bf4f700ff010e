/*
 * Adds a choice of search provider to the search bar: the current provider decides the icon on the
 * bar, and clicking that icon opens a dialog listing the providers. Picking a different provider
 * updates the icon and tells the listener the new provider together with the last search text, so
 * a search can be rerun. Picking the same provider just closes the dialog.
 */
package com.xiaomi.xshare.framewrap.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.xiaomi.xshare.R;

public class SearchBarControllerWithProvider extends SearchBarController {

    public static final String DEFAULE_SEARCH_PROVIDER = "baidu";
    public static final String BACKUP_SEARCH_PROVIDER = "google";
    /**
     * Dialog item positions are used as indexes into this array, so its order must match the order
     * of the music_search_providers string array.
     */
    public static final String[] MUSIC_PROVIDERS = new String[] {
        DEFAULE_SEARCH_PROVIDER, BACKUP_SEARCH_PROVIDER
    };
    private static final int R_SEARCH_PROVIDER_ID = R.id.search_provider;
    private String mProvider;

    public interface OnProviderChangeListener {
        void onProviderChange(String newProvider, String searchKeyword);
    }

    public SearchBarControllerWithProvider(View searchBarView, View responseView, String pref,
            Command command, String provider) {
        super(searchBarView, responseView, pref, command);
        mProvider = provider;
        ImageView imageViewProvider = (ImageView) mSearchBar.findViewById(R_SEARCH_PROVIDER_ID);
        imageViewProvider.setImageResource(getProviderDrawableId(mProvider));
    }

    public void setSearchProvider(String provider) {
        mProvider = provider;
        ImageView imageViewProvider = (ImageView) mSearchBar.findViewById(R_SEARCH_PROVIDER_ID);
        imageViewProvider.setImageResource(getProviderDrawableId(mProvider));
    }

    public String getSearchProvider() {
        return mProvider;
    }

    /**
     * Replaces any earlier click listener on the provider icon; the dialog is built anew on each
     * click from the given context.
     */
    public void setOnProviderChangeListener(final Context context, final OnProviderChangeListener listener) {
        ImageView imageViewChangeProvider = (ImageView) mSearchBar
                .findViewById(R_SEARCH_PROVIDER_ID);
        imageViewChangeProvider.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CharSequence[] items = context.getResources().getTextArray(
                        R.array.music_search_providers);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.music_search_provider_select);
                builder.setItems(items, new DialogItemClick(mSearchBar, listener));
                builder.setCancelable(true);
                final AlertDialog dlg = builder.create();
                dlg.show();
            }
        });
    }

    public static int getProviderDrawableId(String provider) {
        // Only "google" maps to its own icon; null or any other name gets the baidu icon.
        int id = R.drawable.search_icon_baidu;
        if (provider != null && provider.equals(BACKUP_SEARCH_PROVIDER)) {
            id = R.drawable.search_icon_google;
        }
        return id;
    }

    private class DialogItemClick implements DialogInterface.OnClickListener {

        /**
         * Holds the bar passed in and shadows the outer field of the same name; the provider
         * itself stays in the outer mProvider.
         */
        private View mSearchBar;
        private OnProviderChangeListener mListener;

        public DialogItemClick(View searchBar, OnProviderChangeListener listener) {
            mSearchBar = searchBar;
            mListener = listener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String newProvider = MUSIC_PROVIDERS[which];
            if (!newProvider.equals(mProvider)) {
                mProvider = newProvider;
                ImageView imageViewProvider = (ImageView) mSearchBar
                        .findViewById(R_SEARCH_PROVIDER_ID);
                imageViewProvider.setImageResource(getProviderDrawableId(mProvider));
                // mLastSearch stays null until a search has run or setLastSearchInput has been
                // called.
                mListener.onProviderChange(mProvider, mLastSearch);
            }
            dialog.dismiss();
        }
    }
}

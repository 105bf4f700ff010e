/*
 * Shows loading progress for a paged list by driving two status bars, one used as the list header
 * and one as the footer, from the request callbacks of a buffered array provider. When a request
 * begins, the bar on the side being loaded is shown and marked in progress. On success, a bar
 * whose side can grow no further is hidden, the adapter is refreshed and the selection moves; on
 * failure both bars are marked failed. The constructor adds the footer and then attaches the
 * adapter, so the list starts with a footer bar.
 */
package com.xiaomi.xshare.framewrap.helper;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.xiaomi.xshare.network.BufferedArrayProvider.IBufferedArrayObserver;
import com.xiaomi.xshare.network.BufferedArrayProvider.RequestInfo;

public class ListViewLoadingObserver implements IBufferedArrayObserver {

    public static final int SKIP_INCREASE_OFFSET = 1;
    protected final LoadingStatusBarController mFooterController;
    protected final LoadingStatusBarController mHeaderController;

    protected BaseAdapter mAdapter;
    protected ListView mListView;

    protected int mCountPerRequest;
    /**
     * Rows of data shown per list row; used to turn a request's item count into a row count.
     */
    protected int mCountPerViewItem = 1;

    public ListViewLoadingObserver(Context context, BaseAdapter adapter, ListView list) {
        mAdapter = adapter;
        mListView = list;

        mFooterController = new LoadingStatusBarController(context, mListView);
        mHeaderController = new LoadingStatusBarController(context, mListView);

        setFooterVisible(true);
        mListView.setAdapter(mAdapter);
    }

    public void setHeaderVisible(boolean visible) {
        if (visible) {
            if (mListView.getHeaderViewsCount() <= 0) {
                // the adapter is detached while the header is added
                mListView.setAdapter(null);
                mListView.addHeaderView(mHeaderController.getSearchStatusBar(), null, false);
                mListView.setAdapter(mAdapter);
            }
        } else {
            if (mListView.getHeaderViewsCount() > 0) {
                mListView.removeHeaderView(mHeaderController.getSearchStatusBar());
            }
        }
    }

    public void setFooterVisible(boolean visible) {
        if (visible) {
            if (mListView.getFooterViewsCount() <= 0) {
                mListView.addFooterView(mFooterController.getSearchStatusBar(), null, false);
            }
        } else {
            if (mListView.getFooterViewsCount() > 0) {
                mListView.removeFooterView(mFooterController.getSearchStatusBar());
            }
        }
    }

    public void setCountPerRequest(int countPerRequest) {
        mCountPerRequest = countPerRequest;
    }

    public void setCountPerViewItem(int countPerViewItem) {
        // Clamped to at least 1, which also keeps the division in adjustSeletion from dividing by
        // zero.
        mCountPerViewItem = countPerViewItem < 1 ? 1 : countPerViewItem;
    }

    public void setLoadingStatusBarMessage(int processId, int successId, int failedId, int noMatchId) {
        mHeaderController.setHintMessageResId(processId, successId, failedId, noMatchId);
        mFooterController.setHintMessageResId(processId, successId, failedId, noMatchId);
    }

    @Override
    public void onRequestBegin(RequestInfo requestInfo) {
        // A requestDirect of 1 loads through the header bar and any other value uses the footer.
        // The opposite bar is removed so only one bar shows.
        if (requestInfo.requestDirect == 1) {
            setFooterVisible(false);
            setHeaderVisible(true);
            mHeaderController.setLoadingInProgress();
        } else {
            setHeaderVisible(false);
            setFooterVisible(true);
            mFooterController.setLoadingInProgress();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestFailed(RequestInfo request) {
        // Both bars are marked failed, whichever of them is currently attached.
        mFooterController.setLoadingFailed();
        mHeaderController.setLoadingFailed();
    }

    @Override
    public void onRequestSuccess(RequestInfo request) {
        if (!request.canIncreaseForward) {
            setFooterVisible(false);
        }
        if (!request.canIncreaseBackward) {
            setHeaderVisible(false);
        }
        // The adapter is refreshed before the selection moves, so the list count already includes
        // the new rows.
        mAdapter.notifyDataSetChanged();

        adjustSeletion(request);
    }

    private void adjustSeletion(RequestInfo request) {
        // For requestDirect 1 the target row skips the newly loaded rows plus one. For example, 20
        // per request and 2 per view item give 10, plus 1 gives row 11, placed just below the
        // header's height; nothing moves if the list has no row 11. For requestDirect 3, when more
        // can load backward, row 1 is selected.
        int nextPos = mCountPerRequest / mCountPerViewItem;
        if (request.requestDirect == 1) {
            nextPos += SKIP_INCREASE_OFFSET;
            if (mListView.getCount() > nextPos) {
                int hintBarOffset = 0;
                if (mListView.getHeaderViewsCount() > 0) {
                    hintBarOffset = mHeaderController.getSearchStatusBar().getHeight();
                }
                mListView.setSelectionFromTop(nextPos, hintBarOffset);
            }
        } else if (request.requestDirect == 3) {
            if (request.canIncreaseBackward && mListView.getCount() > SKIP_INCREASE_OFFSET) {
                mListView.setSelection(SKIP_INCREASE_OFFSET);
            }
        }
    }
}

/*
 * Lists the chapters of the fiction held by the application object and lets the user open or
 * download each one. Tapping a chapter opens the reader at once when its file can be read;
 * otherwise it starts a ChapterDownloadTask unless that path is already downloading. The first tap
 * on a new book saves it to the favourites database, stores its chapters and notifies the server.
 * If the screen is destroyed before that tap, the root folder made for the book is removed. A long
 * press offers download or re-download through a context menu.
 */
package com.xiaomi.xshare.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.network.XShareImageCacheProvider;
import com.xiaomi.xshare.util.FavouriteUtil;

import java.io.File;
import java.util.ArrayList;

public class ChapterListActivity extends Activity {
    
    /**
     * Intent extra keys: BOOK_ID is required, and IS_NEW defaults to true when absent.
     */
    public static final String IS_NEW = "is_new";
    public static final String BOOK_ID = "book_id";
    private long mBookId;
    private boolean mIsNew;
    /**
     * Root folder for the book's chapter files. It is assigned at the end of onCreate, before any
     * tap can read it.
     */
    private String fictionRootDir;
    
    private ChapterAdapter mChapterAdapater;
    

    private FictionInfo mFictionInfo;
    private ReaderDatabaseAdapter mDatabaseAdapter;
    

    /**
     * Item id of the only context menu entry.
     */
    private static final int DOWNLOAD = 0;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reader_chapter_list);
        
        mDatabaseAdapter = new ReaderDatabaseAdapter(ChapterListActivity.this);
        Intent intent = getIntent();
        // A missing book id yields -1, which finishes the activity without building the list.
        mBookId = intent.getLongExtra(BOOK_ID, -1);
        mIsNew = intent.getBooleanExtra(IS_NEW, true);
        if (mBookId == -1) {
            finish();
        } else {
            ListView listView = (ListView) findViewById(R.id.chapter_list_view);

            // The fiction info and chapter list come from the application object, not the intent.
            // The same chapters list backs both the adapter and the click handler.
            mFictionInfo = ((ContentApplication) this.getApplication()).getFictionInfo();
            final ArrayList<Chapter> chapters= ((ContentApplication) this.getApplication()).getChapters();
            mChapterAdapater = new ChapterAdapter(this, R.layout.reader_chapter_list_item, chapters);
            listView.setAdapter(mChapterAdapater);
            listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                        ContextMenu.ContextMenuInfo menuInfo) {
                    
                    AdapterView.AdapterContextMenuInfo info;
                    // A menu info of another type makes the cast fail, and then no entry is added.
                    try {
                        info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    } catch (ClassCastException e) {
                        return;
                    }

                    int position = info.position;
                    Chapter chapter = mChapterAdapater.getItem(position);
                    String filePath = Helper.getBookChapterFilePath(mFictionInfo, chapter.chapterIndex);
                    boolean bookExisted = new File(filePath).exists();
                    
                    // The label reads re-download when the chapter file is already on disk. Both
                    // labels lead to onContextItemSelected.
                    menu.add(0, DOWNLOAD, 0, bookExisted? R.string.re_download_chapter : R.string.download_chapter);
                }
            });
            

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position,
                        long id) {

                    // first open of a new book: record it as a download
                    if (mIsNew) {
                        // The chapters and root folder are attached to the fiction info before it
                        // is saved, so the stored record points at this book's folder.
                        mFictionInfo.chapters = chapters;
                        mFictionInfo.path = fictionRootDir;
                        FavouriteUtil.putDownloadFictionToDatabase(
                                mFictionInfo,
                                ChapterListActivity.this, fictionRootDir);

                        mDatabaseAdapter.addChapters(chapters);
                        // notify the server of the new download
                        ServerNotifyInfo notifyInfo = new ServerNotifyInfo(
                                "add_download",
                                mFictionInfo.id);
                        NetworkUtil
                                .notifyServer(notifyInfo, getString(R.string.url_domain), ChapterListActivity.this);
                        // Clearing the flag makes this registration run once and keeps onDestroy
                        // from deleting the folder.
                        mIsNew = false;
                    }
                    
                    final Chapter chapter = chapters.get(position);
                    final String chapterPath = Helper.getBookChapterFilePath(
                            mFictionInfo, chapter.chapterIndex);
                    // A chapter that is already downloading is left alone, so repeated taps do not
                    // start a second task.
                    if (NetworkHelper.canRead(chapterPath)) {
                        startReaderActivity(chapter, chapterPath);
                    } else if (!NetworkHelper.isDownloading(chapterPath)) {
                        new ChapterDownloadTask(ChapterListActivity.this, chapter, 
                                fictionRootDir, chapterPath, false)
                                .execute();
                    } 

                }
            });

            // This runs after the listeners are attached but still inside onCreate, so
            // fictionRootDir is set before any tap is delivered.
            fictionRootDir = Helper.createLianZaiRootDir(mFictionInfo);


        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Returning false for a foreign menu info leaves the event to other handlers.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }

        int position = info.position;
        final Chapter chapter = mChapterAdapater.getItem(position);
        // Any selected item starts this download, since DOWNLOAD is the only entry ever added.
        NetworkHelper.startDownloadLianZaiBook(ChapterListActivity.this, mFictionInfo, chapter);
        
        return true;
    }

    public class ChapterAdapter extends ArrayAdapter<Chapter> {
        private final LayoutInflater mInflater;

        public ChapterAdapter(Context context, int textViewResourceId,
               ArrayList<Chapter> objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and a new one is inflated only when none is given.
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.reader_chapter_list_item, parent, false);
            }
            
            final Chapter chapter = getItem(position);
            TextView chapterTitle = (TextView)v.findViewById(R.id.chapter_title);
            chapterTitle.setText(chapter.title);
            
            TextView chapterStatus = (TextView)v.findViewById(R.id.chapter_file_status);
            String chapterPath = Helper.getBookChapterFilePath(
                    mFictionInfo, chapter.chapterIndex);
            boolean fileExisted = new File(chapterPath).exists();
            // A running download is reported ahead of the buffered state. A row with neither state
            // gets empty text, so a recycled row does not keep an old label.
            if (NetworkHelper.isDownloading(chapterPath)) {
                chapterStatus.setText(R.string.downloading);
            } else if(fileExisted) {
                chapterStatus.setText(R.string.reader_chapter_buffered);
            } else {
                chapterStatus.setText(null);
            }
            
            return v;
        }

    }
    
    private void startReaderActivity(Chapter chapter, String filePath) {
        // When no cover exists yet, the cached cover is moved into the cover folder as "<id>.jpg"
        // before the reader opens.
        if(!Helper.isBookCoverExist(mFictionInfo.id)) {
            XShareImageCacheProvider.instance().moveFictionCover(mFictionInfo.coverUrl, Helper.getBookCoverRoot(), 
                    mFictionInfo.id+".jpg");
        }

        if (Helper.isIntentAvailable(this, "com.xiaomi.reader.READER")) {
            Intent intent = new Intent("com.xiaomi.reader.READER");
            intent.putExtra("book_id", chapter.bookId);
            intent.putExtra("book_type", 3);
            intent.putExtra("chapter_index", chapter.chapterIndex);
            intent.putExtra("book_path", filePath);
            startActivity(intent);
        } else {
            XShareReaderAdapter.getInstallDialog(ChapterListActivity.this).show();
        }

    }
    
    @Override
    protected void onResume() {
        // Refreshing here updates each row's status label after the user returns from the reader
        // or a download.
        mChapterAdapater.notifyDataSetChanged();
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {

        // A book never opened from this screen has its root folder removed. File.delete removes
        // only an empty directory, so a folder that already holds files stays.
        if (mIsNew && fictionRootDir != null) {
            new File(fictionRootDir).delete();
        }
        super.onDestroy();
    }
}

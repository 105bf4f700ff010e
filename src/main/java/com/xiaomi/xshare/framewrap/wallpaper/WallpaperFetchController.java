package com.xiaomi.xshare.framewrap.wallpaper;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.xiaomi.xshare.common.BufferedImageProvider;
import com.xiaomi.xshare.common.ImageViewHolder;
import com.xiaomi.xshare.control.DecodeImageBuffer;
import com.xiaomi.xshare.network.XShareBufferedImageProvider;
import com.xiaomi.xshare.network.XShareImageCacheProvider;
import com.xiaomi.xshare.util.Global;

/**
 * A utility class to fetch wallpaper images from the cache, a downloaded file or the net.
 */
public class WallpaperFetchController
{
	/**
	 * Fetches images from the net. When it is called with a cached preview path, that path goes
	 * along with the request.
	 */
	private XShareBufferedImageProvider mImageProvider;
	private DecodeImageBuffer mDecodeImageBuffer;

	/**
	 * @param decodeImageBuffer
	 *            decodes images from local files
	 * @param imageProvider
	 *            fetches images from the net
	 */
	public WallpaperFetchController(DecodeImageBuffer decodeImageBuffer, XShareBufferedImageProvider imageProvider)
	{
		mDecodeImageBuffer = decodeImageBuffer;
		mImageProvider = imageProvider;
    }

	/**
	 * request for Preview wallpaper
	 * Priority: cached preview > cached content > downloaded file > net
	 */
	public void setPreviewImage(ImageView imageView, WallpaperInfo wallpaperInfo, int position)
	{
		// Clears any tag left from an earlier bind of this view before a new source is chosen.
		imageView.setTag(null);
		
        // 0. check online preview
        XShareImageCacheProvider provider = XShareImageCacheProvider.instance();
        // The preview cache is keyed by strUrl and the content cache by strUrlPreview.
        // setContentImage uses the same keys, so both methods must change together.
        String fileName = provider.getCachedBitmapName("wallpaper_preview", wallpaperInfo.strUrl);
        if (fileName != null) {
        	// The old bitmap is recycled before a new one is decoded, synchronously on the calling
        	// thread.
        	Global.recycleBitmapOfImageView(imageView);
        	imageView.setImageBitmap(BitmapFactory.decodeFile(fileName));
        } else {
            // 1. check cached content image
        	fileName = provider.getCachedBitmapName(XShareImageCacheProvider.TEMP_WALLPAPER_CONTENT, wallpaperInfo.strUrlPreview);
            if (fileName != null) {
            	mDecodeImageBuffer.setImage(imageView, fileName);
            } else {
                // 2. check whether downloaded or not
            	boolean hasDownload = "2".equals(wallpaperInfo.type);
            	// Type "2" marks a downloaded wallpaper. It counts only when a local path is also
            	// set.
            	if (hasDownload && wallpaperInfo.path != null) {
		            mDecodeImageBuffer.setImage(imageView, wallpaperInfo.path);
		        // 3. get from net
				} else if (wallpaperInfo.strUrl != null) {
					// An empty path means no cached preview is passed along. If strUrl is null as
					// well, the view keeps whatever it showed before.
					mImageProvider.setImage(imageView, new ImageViewHolder(position, wallpaperInfo.name, wallpaperInfo.strUrl), "");
				}				
            }
        }	
	}

	/**
	 * request for content wallpaper
	 * Priority: cached content > downloaded file > net (with cached preview)
	 */
	public void setContentImage(ImageView imageView, WallpaperInfo wallpaperInfo, ImageViewHolder holder)
	{
		XShareImageCacheProvider provider = XShareImageCacheProvider.instance();
		imageView.setTag(null);
		
		// The listener may be null, so each use is guarded.
		BufferedImageProvider.FetchImageListener fetchImageListener = holder.getFetchImageListener();
		
		// 0. check cached content image
    	String fileName = provider.getCachedBitmapName(XShareImageCacheProvider.TEMP_WALLPAPER_CONTENT, wallpaperInfo.strUrlPreview);
        if (fileName != null) {
        	Global.recycleBitmapOfImageView(imageView);
        	// An OutOfMemoryError is swallowed here, so the listener below is still stopped. The
        	// view is then left without a bitmap.
        	try
    		{
        		imageView.setImageBitmap(BitmapFactory.decodeFile(fileName));
			} catch (OutOfMemoryError e)
			{
				e.printStackTrace();
			}
			// The listener is stopped only on this cache hit. The other branches hand the holder
			// to a provider.
			if (fetchImageListener != null)
				fetchImageListener.stop();
		} else {
			// 1. check whether downloaded or not	
			boolean hasDownload = "2".equals(wallpaperInfo.type);
			if (hasDownload && wallpaperInfo.path != null) {
				mDecodeImageBuffer.setImage(imageView, wallpaperInfo.path);
			} else {
				// 2. check whether local cache exists or not (preview)
				fileName = provider.getCachedBitmapName("wallpaper_preview", wallpaperInfo.strUrl);
				// 3. get from net, passing the cached preview path
				mImageProvider.setImage(imageView, holder, fileName);
			}
		}
	}
}

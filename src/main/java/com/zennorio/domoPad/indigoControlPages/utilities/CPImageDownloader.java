/*
 * Loads control-page images into ImageViews through a two-stage queue, backed by an in-memory
 * cache of soft references and a file cache in a private app directory. Callers first register
 * loads with queueImageViewLoad, which groups views by a hash of the URL in a pending map.
 * processQueuedLoads then serves what it can from cache, moves the rest to a live queue and starts
 * up to the concurrency limit of background tasks, each of which keeps pulling from that shared
 * queue until it is empty. URLs containing "resolveimagepath" are fetched in two steps: the server
 * first returns a file path, which is turned into an image URL and recorded in resolvedImagePaths
 * so later requests map to the resolved hash. initializeDownloader must run before processing,
 * since it creates the executor and sets the cache directory.
 */
package com.zennorio.domoPad.indigoControlPages.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.zennorio.domoPad.dataAccessLayer.baseClasses.DomoPadHttpClient;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoControlPages.views.ZoomViewLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CPImageDownloader {
    private static final String TAG = "DP.ImageCache";

    /**
     * Number of worker threads and also the number of tasks each processQueuedLoads pass starts;
     * it stays at 3 until initializeDownloader derives it from the heap size.
     */
    private int mConcurrentQueuedDownloads = MAX_CONCURRENT_QUEUED_DOWNLOADS_DEFAULT;
    private static int MAX_CONCURRENT_QUEUED_DOWNLOADS_DEFAULT = 3;
    private static int MAX_CONCURRENT_QUEUED_DOWNLOADS_ULIMIT = 5;
    private static long CONCURRENT_QUEUE_DOWNLOADS_KEEP_ALIVE_MS = 2000;

    private ExecutorService mConcurrentExecutor = null;

    private CPImageDownloader() {

    }

    private static CPImageDownloader instance;
    /**
     * Creates the single shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static CPImageDownloader getInstance() {
        if (instance == null) {
            instance = new CPImageDownloader();
        }
        return instance;
    }

    /**
     * Sizes the pool from the device's large memory class, builds the executor, sets the cache
     * directory and reloads the saved map of resolved image paths from it.
     */
    public void initializeDownloader(Context activity) {

        try {

            final ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            int memclass = am.getLargeMemoryClass();

            // One thread per 16 MB of large heap plus one, capped at 5; e.g. a memory class of 48
            // gives 48/16+1 = 4, while 256 gives 17, which the cap reduces to 5.
            mConcurrentQueuedDownloads = Math.min(MAX_CONCURRENT_QUEUED_DOWNLOADS_ULIMIT, (memclass / 16 + 1));
            Log.i(TAG, String.format("Setting max concurrent downloads to %d", mConcurrentQueuedDownloads));
        }
        catch (Exception ex) {
            // On failure the previous value (3 by default) is kept, and the executor is still
            // built below.
            Log.w(TAG, "Exception reading heap size: " + ex.getMessage());
        }

        // Core and maximum sizes are equal over an unbounded deque, so at most
        // mConcurrentQueuedDownloads tasks run at once and any extra ones wait in the deque.
        mConcurrentExecutor = new ThreadPoolExecutor(mConcurrentQueuedDownloads, mConcurrentQueuedDownloads,
                CONCURRENT_QUEUE_DOWNLOADS_KEEP_ALIVE_MS, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>());

        mFlashCacheDirectory = getCacheDirectory(activity);

        // When the file exists its contents replace the in-memory map wholesale; the cast expects
        // a serialized ConcurrentHashMap of strings, and a file that cannot be read leaves the
        // current map in place.
        File resolvedImagesFile = new File(mFlashCacheDirectory, "domoPadResolvedImages.data");
        mResolvedImagePathsCacheFN = resolvedImagesFile.getAbsolutePath();
        if (resolvedImagesFile.exists()) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;

            try {
                fis = new FileInputStream(resolvedImagesFile);
                ois = new ObjectInputStream(fis);
                resolvedImagePaths = (ConcurrentHashMap<String, String>)ois.readObject();
            } catch (Exception e) {
                // Unreadable cache file: keep the current map
            }
            finally {
                try {
                    if (ois != null)
                        ois.close();
                    if (fis != null)
                        fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Private app directory holding one downloaded image file per cache code, plus the saved
     * resolved-path map.
     */
    File mFlashCacheDirectory;
    String mResolvedImagePathsCacheFN;
    /**
     * Memory cache keyed by cache code; soft references let the runtime reclaim bitmaps under
     * memory pressure, after which getBitmapFromCache falls back to the file.
     */
    ConcurrentMap<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<>();
    /**
     * Maps the hash of a resolution URL, taken without its &name= part, to the hash of the image
     * URL it resolved to.
     */
    ConcurrentMap<String, String> resolvedImagePaths = new ConcurrentHashMap<>();

    /**
     * Loads registered since the last processing pass, keyed by cache code so several views that
     * need the same image share one download.
     */
    ConcurrentMap<String, QueuedDownload> mPendingDownloads = new ConcurrentHashMap<>();
    /**
     * Live queue drained by running BitmapDownloaderTasks; each task takes the next item when it
     * finishes one.
     */
    ConcurrentLinkedQueue<QueuedDownload> mQueuedDownloads = new ConcurrentLinkedQueue<>();

    public void queueImageViewLoad(final String URL, ImageView imageView) {
        queueImageViewLoad(URL, imageView, true);
    }

    /**
     * With allowCacheUse false the cache lookup before queueing is skipped, though a resolution
     * URL can still be served from cache once its path is resolved.
     */
    public void queueImageViewLoad(final String URL, final ImageView imageView, boolean allowCacheUse) {

        String cacheCode = generateUrlHash(URL);
        // A resolution URL that was resolved earlier is keyed by its image's hash instead, so it
        // joins the same pending entry and cache file as that image.
        if (resolvedImagePaths.containsKey(cacheCode)) {
            cacheCode = String.valueOf((String)(resolvedImagePaths.get(cacheCode)));
        }

        // A later request for the same code only adds its view; the URL and allowCacheUse flag of
        // the first request stay in force.
        if (mPendingDownloads.containsKey(cacheCode)) {
            QueuedDownload queuedImageDownload = mPendingDownloads.get(cacheCode);
            queuedImageDownload.registerImageViewForDownload(imageView);
        } else {
            mPendingDownloads.put(cacheCode, new QueuedDownload(cacheCode, URL, imageView, allowCacheUse));
        }
    }

    /**
     * Runs only when the live queue is empty unless unconditional is true; otherwise pending loads
     * stay in the map for a later call. Synchronized so that two calls cannot move the pending map
     * into the queue at the same time.
     */
    public synchronized void processQueuedLoads(Activity activity, boolean unconditional) {

        if (mQueuedDownloads.size() == 0 || unconditional) {

            //Add all pending downloads to the live download queue and clear the pending list
            for (Map.Entry<String, QueuedDownload> pendingDownloadEntry : mPendingDownloads.entrySet()) {
                // Loads served from cache fill their views right away on the calling thread and
                // are dropped; the others join the live queue.
                if (!pendingDownloadEntry.getValue().tryFulfillImmediate())
                    mQueuedDownloads.add(pendingDownloadEntry.getValue());
            }
            mPendingDownloads.clear();

            // The server address is read once per pass and handed to every task started below.
            SettingsHelper.IndigoServerAddressStruct serverAddressStruct = SettingsHelper.getIndigoServerAddress(activity);

            //pull up to X(mConcurrentQueuedDownloads) from the active queue and kick them off
            for (int i = 0; i < mConcurrentQueuedDownloads && !mQueuedDownloads.isEmpty(); i++) {

                QueuedDownload currentDownload = mQueuedDownloads.poll();
                // poll can still return null if a running task took the last item after the
                // isEmpty check.
                if (currentDownload == null)
                    break;

                BitmapDownloaderTask downloadTask = new BitmapDownloaderTask(activity, currentDownload);
                downloadTask.executeOnExecutor(mConcurrentExecutor, serverAddressStruct);
            }
        }
    }

    /**
     * Drops loads that no task has taken yet; running tasks finish their current item and then
     * end, because the queue is empty.
     */
    public void cancelQueuedDownloads() {
        mQueuedDownloads.clear();
    }

    /**
     * Releases every in-memory bitmap and deletes every file in the cache directory, including the
     * saved resolved-path file, while the in-memory resolvedImagePaths map is kept. Exceptions are
     * reported to Crashlytics rather than thrown.
     */
    public void clearImageCache(Context context) {
        try {

            for (String cacheCode : imageCache.keySet()) {
                clearBitmapFromCache(cacheCode);
            }

            mFlashCacheDirectory = getCacheDirectory(context);
            // list() returns null when the directory cannot be read, which makes the loop throw
            // and ends in the catch below.
            String[] children = mFlashCacheDirectory.list();
            for (int i = 0; i < children.length; i++) {
                File flashToDelete = new File(mFlashCacheDirectory, children[i]);
                flashToDelete.delete();
            }
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Resolution URLs are hashed without their trailing &name= part, so
     * "...resolveimagepath?id=5&name=a.png" and "...&name=b.png" get the same code. A URL
     * containing "resolveimagepath" must also contain "&name=", or substring receives -1 and
     * throws.
     */
    private String generateUrlHash(String imageUrl) {
        String hash;
        if (!imageUrl.contains("resolveimagepath")) {

            // The decimal string of the hash also serves as the cache file name.
            hash = String.valueOf(imageUrl.hashCode());
        }
        else {

            //This is an image resolution URL that expects the file name passed via URL;
            // we don't care what the file name is, but we also wont use that here when caching(that'd be bad)
            hash = String.valueOf(imageUrl.substring(0, imageUrl.lastIndexOf("&name=")).hashCode());
        }
        return hash;
    }

    /**
     * getDir creates the directory when it does not yet exist, so the returned File can be used
     * directly.
     */
    private static File getCacheDirectory(Context contactActivity) {
        File fileDirectory = contactActivity.getDir("controlPages", Context.MODE_PRIVATE);
        Log.d(TAG, "Initialized Control Page Image Cache to " + fileDirectory.getAbsolutePath());
        return fileDirectory;
    }

    /**
     * Background worker that starts with one load and, after finishing it, keeps removing loads
     * from the shared queue until the queue is empty, so a single task can serve many images.
     */
    private class BitmapDownloaderTask extends AsyncTask<SettingsHelper.IndigoServerAddressStruct, Void, Void> {

        Activity mActivity;
        QueuedDownload mCurrentDownload;

        public BitmapDownloaderTask(Activity activity, QueuedDownload inDownload) {
            mActivity = activity;
            mCurrentDownload = inDownload;
        }

        @Override
        protected Void doInBackground(SettingsHelper.IndigoServerAddressStruct... params) {

            SettingsHelper.IndigoServerAddressStruct serverAddressStruct = params[0];

            try {
                // One HTTP client per task, reused for every load the task handles.
                OkHttpClient okHttpClient = DomoPadHttpClient.createHttpClient(mActivity, serverAddressStruct);

                //outer while loop here, dequeue until out of downloads
                while (mCurrentDownload != null) {

                    try {
                    Bitmap cachedBitmap = null;

                    // Stage one applies only to resolution URLs; plain URLs have an empty
                    // resolution URL and go straight to the download step.
                    if (!TextUtils.isEmpty(mCurrentDownload.getImageResolutionUrl())) {

                        Request request = new Request.Builder()
                                .url(mCurrentDownload.getImageResolutionUrl()).build();

                        //fetch the image resolution string
                        Response response = okHttpClient.newCall(request).execute();
                        if (response.isSuccessful() && response.code() == 200) {

                            String imageFilePath = response.body().string();
                            String fullImagePath = mCurrentDownload.getImageResolutionUrl()
                                    .substring(0, mCurrentDownload.getImageResolutionUrl().
                                            indexOf("/resolveimagepath") + 1)
                                    + "images/"
                                    + imageFilePath.substring(imageFilePath.startsWith("/") ? 1 : 0,
                                            imageFilePath.lastIndexOf("/") + 1)
                                    + URLEncoder.encode(imageFilePath.substring(imageFilePath.lastIndexOf("/") + 1), "UTF-8")
                                    .replace("+", "%20");

                            Log.d(TAG, "Retrieved lookup for " + mCurrentDownload.getImageResolutionUrl());

                            //Check if the resolved file name exists in the cache
                            String bitmapName = String.valueOf(fullImagePath.hashCode());
                            // Read before updateDownloadUrl overwrites it, so this is still the
                            // hash of the resolution URL.
                            String cacheCode = mCurrentDownload.getUrlHashCode();

                            //Retarget to new image URL for later processing
                            mCurrentDownload.updateDownloadUrl(bitmapName, fullImagePath);

                            // putIfAbsent keeps the first mapping; a later resolution of the same
                            // lookup to a different path does not replace it.
                            resolvedImagePaths.putIfAbsent(cacheCode, bitmapName);

                            //yet another check: maybe this is a new filename (SV+) you haven't resolved before, but has been in the cache before
                            cachedBitmap = getBitmapFromCache(bitmapName);
                        }
                        response.close();
                    }

                    // After a failed lookup the download URL of a resolution load is still empty,
                    // so nothing is fetched and the views keep their current content.
                    if (cachedBitmap == null && !TextUtils.isEmpty(mCurrentDownload.getDownloadUrl())) {
                        Log.d(TAG, "Download required for " + mCurrentDownload.getDownloadUrl());

                        //get the image bits
                        Request imageDataRequest = new Request.Builder().url(mCurrentDownload.getDownloadUrl()).build();

                        Response imageDataResponse = okHttpClient.newCall(imageDataRequest).execute();
                        if (imageDataResponse.isSuccessful()) {
                            BufferedInputStream bReader = null;
                            FileOutputStream fileOutputStream = null;
                            try {

                                bReader = new BufferedInputStream(imageDataResponse.body().byteStream());
                                // Streams the body straight to the cache file named by the current
                                // cache code, overwriting any older copy.
                                File outputFile = new  File(mFlashCacheDirectory, mCurrentDownload.getUrlHashCode());
                                fileOutputStream = new FileOutputStream(outputFile.getAbsolutePath());

                                byte[] buffer = new byte[10 * 1024];
                                int bytesRead;
                                while((bytesRead = bReader.read(buffer)) != -1) {
                                    fileOutputStream.write(buffer, 0, bytesRead);
                                }
                                bReader.close();
                                bReader = null;
                                fileOutputStream.flush();
                                fileOutputStream.close();

                                // The old memory entry is dropped first so that the next lookup
                                // decodes the fresh file instead of returning the stale bitmap.
                                clearBitmapFromCache(mCurrentDownload.getUrlHashCode());
                                cachedBitmap = getBitmapFromCache(mCurrentDownload.getUrlHashCode());

                            } finally {
                                if (bReader != null)
                                    bReader.close();
                                if (fileOutputStream != null)
                                    fileOutputStream.close();
                            }

                        } else {
                            Log.e(TAG, "Bitmap download response was not successful: " + imageDataResponse.code());
                            imageDataResponse.close();
                        }
                    }

                    if (cachedBitmap != null) {
                        final Bitmap bitmapForAssignment = cachedBitmap;
                        final QueuedDownload viewsForAssignment = mCurrentDownload;
                        // Views can only be changed on the UI thread, so the assignment is posted
                        // there; the final copies keep this load and bitmap even after
                        // mCurrentDownload moves on to the next item.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                viewsForAssignment.loadImageToWaitingViews(bitmapForAssignment);
                            }
                        });
                    }
                    } catch (Exception ex) {
                        // A failed load is logged and skipped, and the loop still moves on to the
                        // next queued item.
                        Log.e(TAG, "Error while retrieving image: " + ex.toString());
                    }

                    mCurrentDownload = null;

                    //pop the next chunk off the queue
                    if (!mQueuedDownloads.isEmpty()) {
                        mCurrentDownload = mQueuedDownloads.remove();
                    }

                }
            }
            catch (Exception ex) {
                // Errors outside a single load, such as creating the client, end the task; loads
                // still in the queue are left for other tasks.
                Log.e(TAG, "Error while retrieving image: " + ex.toString());
            }

            mActivity = null;
            return null;
        }
    }

    /**
     * Clears the soft reference and removes the entry; does nothing when the code is not cached.
     */
    private void clearBitmapFromCache(String cacheCode) {
        if (imageCache.containsKey(cacheCode)) {
            SoftReference<Bitmap> bitmapRef = imageCache.get(cacheCode);
            if (bitmapRef != null)
                bitmapRef.clear();
            imageCache.remove(cacheCode);
        }
    }

    /**
     * Looks in memory first, then decodes the cache file and puts it back in memory; returns null
     * when neither exists. A file that does not decode yields null, and that null is cached as
     * well.
     */
    private Bitmap getBitmapFromCache(String cacheCode) {

        //Try to retrieve from the memory cache
        if (imageCache.containsKey(cacheCode)) {
            SoftReference<Bitmap> bitmapRef = imageCache.get(cacheCode);
            if (bitmapRef != null) {
                Bitmap retVal = bitmapRef.get();
                if (retVal != null) {
                    return retVal;
                }
            }
        }

        //failed to get from memory, at least try from file cache
        File potentialImageCacheFile = new File(mFlashCacheDirectory, cacheCode);
        if (potentialImageCacheFile.exists()) {
            Bitmap fileBitmap = BitmapFactory.decodeFile(potentialImageCacheFile.getPath());
            SoftReference<Bitmap> bitmapRef = new SoftReference<>(fileBitmap);
            imageCache.put(cacheCode, bitmapRef);
            return fileBitmap;
        }
        return null;
    }

    /**
     * One image to fetch plus every ImageView waiting for it; views are held weakly so that a
     * queued load does not keep a discarded view alive.
     */
    private class QueuedDownload {

        private ArrayList<WeakReference<ImageView>> mImageViewTargets;
        private String mImageDownloadUrl;
        private String mResolveImageUrl;
        private String mUrlHashCode;
        private boolean mAllowLoadFromCache;

        public String getImageResolutionUrl() {
            return mResolveImageUrl;
        }

        public String getDownloadUrl() {
            return mImageDownloadUrl;
        }

        public String getUrlHashCode() {
            return mUrlHashCode;
        }

        public boolean getAllowLoadFromCache() {
            return mAllowLoadFromCache;
        }

        public QueuedDownload(final String cacheCode, final String URL, ImageView imageView, boolean allowLoadFromCache) {

            mUrlHashCode = cacheCode;
            mAllowLoadFromCache = allowLoadFromCache;

            // Exactly one URL is set: a URL containing "resolveimagepath" fills the resolution
            // field and leaves the download URL empty until it is resolved, and any other URL is
            // downloaded directly.
            mResolveImageUrl = URL.contains("resolveimagepath") ? URL : "";
            mImageDownloadUrl = TextUtils.isEmpty(mResolveImageUrl) ? URL : "";

            mImageViewTargets = new ArrayList<>();
            mImageViewTargets.add(new WeakReference<>(imageView));
        }

        /**
         * Views already registered, compared with equals, are skipped; references that have been
         * cleared stay in the list.
         */
        public void registerImageViewForDownload(ImageView imageView) {

            for (int i = 0; i < mImageViewTargets.size(); i++) {
                WeakReference<ImageView> weakImageView = mImageViewTargets.get(i);
                if (weakImageView != null && weakImageView.get() != null && weakImageView.get().equals(imageView))
                    return;
            }

            //this is an imageView we haven't seen before: add it like new
            mImageViewTargets.add(new WeakReference<>(imageView));
        }

        /**
         * Returns true only when cache use is allowed and the current cache code has a bitmap in
         * memory or on file, in which case the waiting views are filled at once.
         */
        public boolean tryFulfillImmediate() {

            if (!mAllowLoadFromCache)
                return false;

            //this really only works if the cache code is unresolved
            // (doesn't have a name); more importantly file names change without warning so caching a resolved path has little value
            Bitmap retBitmap = getBitmapFromCache(mUrlHashCode);
            if (retBitmap != null) {
                loadImageToWaitingViews(retBitmap);
                return true;
            }

            return false;
        }

        /**
         * Called after resolution so that the download and its cache file use the image URL rather
         * than the lookup URL.
         */
        public void updateDownloadUrl(String cacheCode, String downloadUrl) {
            mUrlHashCode = cacheCode;
            mImageDownloadUrl = downloadUrl;
        }

        /**
         * Must run on the UI thread. Sets the bitmap on each view that is still alive and has its
         * parent redraw the area the view covers.
         */
        public void loadImageToWaitingViews(Bitmap bitmap) {

            for (int i = 0; i < mImageViewTargets.size(); i++) {
                WeakReference<ImageView> weakImageView = mImageViewTargets.get(i);

                if (weakImageView != null) {

                    ImageView localImageView = weakImageView.get();

                    if (localImageView != null) {
                        localImageView.setImageBitmap(bitmap);

                        // The cast expects each target view to sit directly inside a
                        // ZoomViewLayout; the area redrawn is the view's bounds within that
                        // parent.
                        ZoomViewLayout parentLayout = (ZoomViewLayout) localImageView.getParent();
                        if (parentLayout != null)
                            parentLayout.invalidateScaledRegion(localImageView.getLeft(), localImageView.getTop(),
                                    localImageView.getRight(), localImageView.getBottom());
                    }
                }
            }

            //They're all done!
            mImageViewTargets.clear();
        }
    }
}

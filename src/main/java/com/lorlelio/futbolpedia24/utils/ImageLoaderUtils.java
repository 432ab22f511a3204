/*
 * Configures the app-wide Universal Image Loader singleton with an unlimited disk cache and
 * default display options, and builds per-call display option sets on top of it. init must run
 * before any ImageLoader.getInstance() display call; the other methods only create option objects.
 */
package com.lorlelio.futbolpedia24.utils;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class ImageLoaderUtils {

    public static void init(Context context){
        File cacheDir = StorageUtils.getCacheDirectory(context);

        // The defaults fade bitmaps in over 300 ms whether they come from network, disk or memory,
        // and cache them on disk.
        DisplayImageOptions defaultOptions =  ImageLoaderUtils.newDefaultDisplayImageOptionsBuilder()
                .build();

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);

        // UnlimitedDiskCache never evicts, so cached images accumulate until the directory is
        // cleared.
        builder.diskCache(new UnlimitedDiskCache(cacheDir));
        builder.defaultDisplayImageOptions(defaultOptions);

        ImageLoader.getInstance().init(builder.build());
    }

    public static DisplayImageOptions.Builder newDefaultDisplayImageOptionsBuilder(){
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .displayer(new FadeInBitmapDisplayer(300, true, true, true))
                .cacheOnDisk(true);

        return builder;
    }

    /**
     * No fade-in here, and the placeholder appears only on load failure, not for an empty URI.
     */
    public static DisplayImageOptions.Builder newCircleImageOptionsBuilder(int placeholderResource) {
        return new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer()).showImageOnFail(placeholderResource);
    }
    //Displayimage that shows a placeholdler image if cannot get image
    public static DisplayImageOptions newDisplayImageOptionsWithFallback(int placeholderIconResId){
        DisplayImageOptions.Builder builder = newDefaultDisplayImageOptionsBuilder();
        // One resource covers both an empty URI and a failed load.
        builder.showImageForEmptyUri(placeholderIconResId).showImageOnFail(placeholderIconResId);
        return builder.build();
    }

}

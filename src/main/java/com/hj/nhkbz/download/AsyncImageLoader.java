/*
 * Loads images off the UI thread and keeps them in a memory cache keyed by URL. loadDrawable
 * answers at once from the cache when it can; otherwise it starts a thread that fetches the image
 * with loadImageFromUrl, stores it in the cache, and hands it back through a Handler bound to the
 * caller's thread, which then calls the ImageCallback.
 */
package com.hj.nhkbz.download;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.hj.nhkbz.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {  
    // Written by the loading threads and read on the UI thread.
    private Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());  
      

    public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {  
        if (imageCache.containsKey(imageUrl)) {  
                   SoftReference<Drawable> softReference = imageCache.get(imageUrl);  
              // Soft references can be cleared by the garbage collector, so a cached key may still
              // yield null and fall through to a fresh load; a load that cached null does the
              // same.
              Drawable drawable = softReference.get();  
            if (drawable != null) {  
                return drawable;  
            }  
        }  
        // The no-argument Handler binds to the calling thread's Looper, so loadDrawable must be
        // called from a thread that has one, and the callback runs on that thread.
        final Handler handler = new Handler() {  
            public void handleMessage(Message message) {  
                imageCallback.imageLoaded((Drawable) message.obj, imageUrl);  
            }  
        };  
        new Thread() {  
            @Override  
            public void run() {  
                Drawable drawable = loadImageFromUrl(imageUrl);  
                imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));  
                Message message = handler.obtainMessage(0, drawable);  
                handler.sendMessage(message);  
            }  
        }.start();  
        // Null means the image will arrive through the callback, not that loading failed.
        return null;  
    }  
      
    public static Drawable loadImageFromUrl(String url) {  
       
           URL source;  
           InputStream in = null;  
        try {  
            source = new URL(url);  
            in = (InputStream) source.getContent();  
        } catch (Exception e) {  
        	LogUtil.e("There",e.toString());
        }  
        Drawable drawable = Drawable.createFromStream(in, "src");  
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
        }
        return drawable;  
    }  
      
    public interface ImageCallback {  
        public void imageLoaded(Drawable imageDrawable, String imageUrl);  
    }  
      
}

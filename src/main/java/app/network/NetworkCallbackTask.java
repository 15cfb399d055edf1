/*
 * Wraps one of two deferred calls as a Runnable, so it can be handed to a thread or executor: a
 * network request through FirestarterK, or delivery of an image download outcome through
 * ImageDownloader. Each constructor sets kind and stores its arguments in the untyped fields, and
 * run() casts them back according to kind. A field's meaning therefore depends on which
 * constructor built the task.
 */
package app.network;

import android.graphics.Bitmap;

import com.dorderio.app.network.FirestarterK;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;

import kotlin.jvm.functions.Function2;

import okhttp3.Request;

public final class NetworkCallbackTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    /**
     * Holds the Function2 response callback for kind 0 and the downloaded Bitmap for kind 1.
     * target, payload and extra likewise change type with kind.
     */
    public final Object response;
    public final boolean flag;
    public final Object extra;

    public NetworkCallbackTask(ImageRequest target, Exception payload, boolean flag, Bitmap response, ImageRequest.Callback extra) {
        this.kind = 1;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
        this.response = response;
        this.extra = extra;
    }

    /**
     * The arguments are stored in a different order than in the image constructor: the callback
     * goes to response and the URL string goes to extra.
     */
    public NetworkCallbackTask(FirestarterK target, Request.Builder payload, Function2 response, boolean flag, String extra) {
        this.kind = 0;
        this.target = target;
        this.payload = payload;
        this.response = response;
        this.flag = flag;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch(this.kind){
            case 0:
                final FirestarterK firestarter = (FirestarterK)this.target;
                final Request.Builder builder = (Request.Builder)this.payload;
                final Function2 responseCallback = (Function2)this.response;
                final boolean b = this.flag;
                final String url = (String)this.extra;
                FirestarterK.prepareRequest(firestarter);
                FirestarterK.executeRequest(firestarter, builder, responseCallback, b, url);
                break;
            // Reached for kind 1. The casts work only because the image constructor filled the
            // fields with these types.
            default:
            	ImageDownloader.a((ImageRequest)this.target,
            		(Exception)this.payload, this.flag, (Bitmap)this.response, (ImageRequest.Callback)this.extra );
            	break;
        }
        
    }
}

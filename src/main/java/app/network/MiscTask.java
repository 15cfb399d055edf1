/*
 * One Runnable carries several small background jobs, chosen by an integer kind, and the four
 * shared constants cover kinds 0 to 3. run() switches on kind: 0 closes idle connections in the
 * pools of both shared HTTP clients, while 1, 2 and every other value each call one static helper.
 */
package app.network;

import com.dorderio.app.network.FirestarterK;
import com.facebook.appevents.UserDataStore;
import com.facebook.appevents.iap.InAppPurchaseActivityLifecycleTracker$initializeIfNotInitialized$2;
import com.facebook.appevents.ml.ModelManager;

public final class MiscTask implements Runnable {
    public final static MiscTask EVICT_POOLS = new MiscTask(0);
    public final static MiscTask CLEAR_USER_DATA = new MiscTask(1);
    public final static MiscTask INIT_IAP = new MiscTask(2);
    public final static MiscTask INIT_MODEL = new MiscTask(3);
    public final int kind;


    public MiscTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch(this.kind){
            case 0:
                FirestarterK.ClientFactory companion = FirestarterK.Companion;
                FirestarterK.client.connectionPool().evictAll();
                FirestarterK.longClient.connectionPool().evictAll();
                break;
            case 1:
                UserDataStore.c();
                break;
            case 2:
                InAppPurchaseActivityLifecycleTracker$initializeIfNotInitialized$2.b();
                break;
            // Kind 3, used by INIT_MODEL, and any kind not listed above end up here.
            default:
                ModelManager.a();
                break;
        }
    }
}

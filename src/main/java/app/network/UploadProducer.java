/*
 * Polling loop that picks the uploader's next photo under its lock and puts it on the queue that
 * UploadConsumer drains. When no photo is ready, it sleeps one second before asking again. An
 * interrupt during the sleep or the put ends the loop.
 */
package app.network;

import com.dorderio.app.model.Media;
import com.dorderio.app.network.EditorUploader;

import app.core.AppLogger;

public final class UploadProducer implements Runnable {
    public final EditorUploader uploader;
    
    public UploadProducer(EditorUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public final void run() {
        EditorUploader uploader = this.uploader;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Media photoToUpload;
                // Only the selection is done under the lock, so a put that waits for room in the
                // queue does not hold the lock.
                synchronized (uploader.getLock()) {
                    photoToUpload = uploader.nextPhotoToUpload();
                }
                if (photoToUpload == null) {
                    Thread.sleep(1000L);
                } else {
                    uploader.getPhotoQueue().put(photoToUpload);
                }
            } catch (InterruptedException e) {
                AppLogger.logException("Producer interrupted (probably because no more uploads)", e);
                // Leaves the loop directly instead of setting the interrupt flag again as the
                // consumer does.
                break;
            }
        }
    }
}

/*
 * Worker loop that takes photos from the uploader's shared queue and uploads each one, tagged with
 * this worker's id. UploadProducer fills the same queue. take() waits while the queue is empty, so
 * an idle consumer blocks instead of spinning.
 */
package app.network;

import com.dorderio.app.model.Media;
import com.dorderio.app.network.EditorUploader;

import app.core.AppLogger;

public final class UploadConsumer implements Runnable {
    public final EditorUploader uploader;
    public final int threadId;
    
    public UploadConsumer(EditorUploader uploader, int threadId) {
        this.uploader = uploader;
        this.threadId = threadId;
    }

    @Override
    public final void run() {
        EditorUploader uploader = this.uploader;
        int threadId = this.threadId;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                AppLogger.logInfo("consumer thread " + threadId + " about to take photo");
                Object take = uploader.getPhotoQueue().take();
                uploader.uploadPhoto((Media)take, threadId);
            } catch (InterruptedException e) {
                AppLogger.logException("Consumer interrupted (probably because no more uploads)", e);
                // take() clears the interrupt status when it throws. Setting the status again is
                // what makes the while condition false and ends the thread.
                Thread.currentThread().interrupt();
            }
        }
    }
}

package com.torlerel.rt.core.msg;

/**
 * A Java Thread running its own blocking message loop.
 */
public class MessagingThread extends Thread {

    private final MessageLoop messageLoop = new MessageLoop();

    public MessagingThread() {
    }

    public MessagingThread(String id) {
        super(id);
    }

    /**
     * Method to be called from other threads to cancel the message loop.
     */
    public void cancel() {
        messageLoop.cancel();
    }

    @Override
    public void run() {
        // Registered from inside run, so the entries are keyed by this thread's own ID and exist
        // only once it runs.
        Messaging.registerMessagingThread(this.getId(), this);
        Messaging.registerMessageLoop(this.getId(), messageLoop);
        try {
            messageLoop.run();
        } catch (Exception e) {
            // loop terminated, unregister below
        }
        // Reached even when the loop throws an Exception. During shutdown these calls return at
        // once.
        Messaging.unregisterMessageLoop(this.getId());
        Messaging.unregisterMessagingThread(this.getId());
    }

}

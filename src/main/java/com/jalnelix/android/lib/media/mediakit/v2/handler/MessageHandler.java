/*
 * Runs messages and runnables on a named background looper thread that can be stopped and
 * replaced. Messages sent before the thread is alive are buffered and flushed in order once its
 * looper is ready. stop quits the current thread, keeps it in stopThreadList while it finishes,
 * and installs a fresh unstarted thread that prepare starts. Code running on a stopped thread
 * keeps sending to that thread, and a new thread reports its prepare callback only after older
 * stopped threads have ended.
 */
package com.jalnelix.android.lib.media.mediakit.v2.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageHandler {

    private final String threadName;
    private LooperThread looperThread;
    private List<LooperThread> stopThreadList = new CopyOnWriteArrayList<>();
    /**
     * Volatile so the looper thread sees a callback set from another thread; each use copies it to
     * a local before the null check.
     */
    private volatile LoopCallBack loopCallBack;

    public MessageHandler(String threadName) {
        this.threadName = threadName;
        newThread();
    }

    /**
     * Replaces looperThread with a new thread that is not started; its messages are buffered until
     * prepare starts it.
     */
    private synchronized void newThread() {
        looperThread = new LooperThread(threadName) {
            @Override
            protected void onLoopError(Exception e) {
                LoopCallBack callBack = loopCallBack;
                if (callBack != null) {
                    callBack.onLoopError(e);
                }
            }

            @Override
            protected void onLoopMessage(Message msg) {
                LoopCallBack callBack = loopCallBack;
                if (callBack != null) {
                    callBack.onLoopMessage(msg);
                }
            }

            @Override
            protected void onLoopStop() {
                synchronized (MessageHandler.this) {
                    // When the current thread ends on its own, for example because its loop threw,
                    // a fresh thread replaces it. After stop(), looperThread already points to a
                    // newer thread, so nothing is created.
                    if (looperThread == this) {
                        newThread();
                    }
                }
                LoopCallBack callBack = loopCallBack;
                if (callBack != null) {
                    callBack.onLoopStop();
                }
            }

            @Override
            protected void onLoopPrepare() {
                super.onLoopPrepare();
                for (Iterator<LooperThread> iterator = stopThreadList.iterator();
                     iterator.hasNext(); ) {
                    LooperThread thread = iterator.next();
                    // Joins each older stopped thread before reporting onLoopPrepare, so their
                    // work never overlaps the new loop. An interrupted join leaves that thread in
                    // the list for the next prepare.
                    if (thread != this) {
                        try {
                            thread.join();
                            stopThreadList.remove(thread);
                        } catch (InterruptedException e) {
                            LogUtils.warn(e);
                        }
                    }
                }
                LoopCallBack callBack = loopCallBack;
                if (callBack != null) {
                    callBack.onLoopPrepare();
                }
            }
        };
    }

    /**
     * Starts the thread only while it has no looper; once the looper is running, a second call
     * does nothing.
     */
    public void prepare() {
        synchronized (this) {
            if (looperThread.getLooper() == null) {
                looperThread.start();
            }
        }
    }

    public boolean sendMessage(Message msg) {
        return getTargetThread().sendMessage(msg);
    }

    public boolean sendEmptyMessage(int what) {
        return getTargetThread().sendEmptyMessage(what);
    }

    public boolean hasMessages(int what) {
        return getTargetThread().hasMessages(what);
    }

    public boolean post(Runnable runnable) {
        return getTargetThread().post(runnable);
    }


    public void removeMessages(int what) {
        getTargetThread().removeMessages(what);
    }

    public void removeAllMessages() {
        getTargetThread().removeAllMessages();
    }

    /**
     * A thread retired by stop() routes its own calls back to itself, so code handled on the old
     * looper does not post into the new one.
     */
    private synchronized LooperThread getTargetThread() {
        LooperThread thread;
        for (Iterator<LooperThread> iterator = stopThreadList.iterator(); iterator.hasNext(); ) {
            thread = iterator.next();
            if (thread == Thread.currentThread()) {
                return thread;
            }
        }
        return looperThread;
    }


    /**
     * When quit fails, as it does for a thread that was never started, the old thread is just
     * replaced and is not tracked.
     */
    public synchronized void stop() {
        if (looperThread.stopLoop()) {
            stopThreadList.add(looperThread);
        }
        newThread();
    }


    public void setLoopCallBack(LoopCallBack loopCallBack) {
        this.loopCallBack = loopCallBack;
    }

    private static class LooperThread extends HandlerThread {

        private volatile boolean stop = false;
        private volatile Handler handler;
        /**
         * Holds messages sent while the thread is not alive; onLooperPrepared flushes them into
         * the handler.
         */
        private List<Message> preMessageList = new CopyOnWriteArrayList<>();

        public LooperThread(String name) {
            super(name);
        }


        @Override
        protected final void onLooperPrepared() {
            Handler looperHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    onLoopMessage(msg);
                }
            };
            // The flush and the handler assignment happen under the lock that sendMessage also
            // takes. Each message therefore either joins the list before the flush or goes
            // straight to the handler, which keeps the send order.
            synchronized (this) {
                Iterator<Message> iterator = preMessageList.iterator();
                while (iterator.hasNext()) {
                    Message message = iterator.next();
                    looperHandler.sendMessage(message);
                }
                preMessageList.clear();
                handler = looperHandler;
                notifyAll();
            }
            onLoopPrepare();
        }

        protected void onLoopPrepare() {

        }

        protected void onLoopMessage(Message msg) {

        }

        protected void onLoopError(Exception e) {

        }

        protected void onLoopStop() {

        }

        /**
         * Returns null while the thread is not alive. Once it is alive, the call blocks until
         * onLooperPrepared assigns the handler, and it ignores interrupts.
         */
        private Handler getHandler() {
            if (!isAlive()) {
                return null;
            }
            synchronized (this) {
                while (isAlive() && handler == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            return handler;
        }

        /**
         * An exception from message handling ends the loop: it is logged and passed to
         * onLoopError, and onLoopStop runs before stop is set.
         */
        @Override
        public void run() {
            try {
                super.run();
            } catch (Exception e) {
                try {
                    LogUtils.error(e);
                    onLoopError(e);
                } catch (Exception errorCallbackException) {
                    LogUtils.error(errorCallbackException);
                }
            } finally {
                try {
                    onLoopStop();
                } catch (Exception e) {
                    LogUtils.error(e);
                }
                stop = true;
            }

        }

        public boolean isStop() {
            return stop;
        }

        public boolean sendMessage(Message msg) {
            Handler handler = getHandler();
            if (handler != null) {
                return handler.sendMessage(msg);
            } else {
                synchronized (this) {
                    // Checks again under the lock, because the thread may have assigned its
                    // handler after getHandler returned null. A buffered message counts as sent.
                    if (this.handler == null) {
                        preMessageList.add(msg);
                        return true;
                    }
                    handler = this.handler;
                }
                return handler.sendMessage(msg);
            }
        }

        public void removeMessages(int what) {
            Handler handler = getHandler();
            if (handler != null) {
                handler.removeMessages(what);
            } else {
                // CopyOnWriteArrayList iterates over a snapshot, so removing from the list inside
                // this loop is allowed.
                Iterator<Message> iterator = preMessageList.iterator();
                while (iterator.hasNext()) {
                    Message message = iterator.next();
                    if (message.what == what) {
                        preMessageList.remove(message);
                    }
                }
            }
        }


        public boolean sendEmptyMessage(int what) {
            Message message = Message.obtain();
            message.what = what;
            return sendMessage(message);
        }


        public boolean post(Runnable runnable) {
            if (runnable == null) {
                return false;
            }
            // Handler runs a message's callback instead of handleMessage, so posted runnables
            // never reach onLoopMessage.
            Message message = Message.obtain(null, runnable);
            return sendMessage(message);
        }

        public void removeAllMessages() {
            Handler handler = getHandler();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            } else {
                preMessageList.clear();
            }

        }

        /**
         * quit returns false while the looper does not exist yet, which leaves stop false.
         */
        public synchronized boolean stopLoop() {
            if (stop) {
                return true;
            }
            stop = quit();
            return stop;
        }

        public boolean hasMessages(int what) {
            Handler handler = getHandler();
            if (handler == null) {
                Iterator<Message> iterator = preMessageList.iterator();
                while (iterator.hasNext()) {
                    Message message = iterator.next();
                    if (message.what == what) {
                        return true;
                    }
                }
                return false;
            } else {
                return handler.hasMessages(what);
            }
        }
    }

    /**
     * Lifecycle callbacks for the loop; each one runs on the looper thread.
     */
    public interface LoopCallBack {
        void onLoopError(Exception e);

        void onLoopPrepare();

        void onLoopMessage(Message msg);

        void onLoopStop();
    }
}

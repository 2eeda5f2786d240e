/*
 * Background thread that runs a service's start requests one by one and ends once the service can
 * be stopped. post builds a Task on the caller's thread and adds it to the queue under this
 * object's monitor with notifyAll. run polls the queue while holding a wake lock and calls
 * processTask for each task. On an empty queue it asks waitForTask to stop the service with the
 * last task's start id. If the stop is refused, the thread waits on the monitor for the next post
 * or for quit, which sets finished.
 */
package net.seldatro.android.device;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * サービスに届いたリクエストをタスクとして順に処理するワーカースレッド
 */
public abstract class TaskWorker extends Thread {

    /**
     * Context
     */
    protected final Context context;

    /**
     * 処理待ちのタスク。追加は当インスタンスのモニタを取得して行い、notifyAll で通知します。
     */
    protected final Queue<Task> taskQueue = new ConcurrentLinkedQueue<>();

    /**
     * サービスが停止され、処理ループを終了する場合に true
     */
    protected volatile boolean finished = false;

    /**
     * 処理中に端末をスリープさせないためのウェイクロック
     */
    private final PowerManager.WakeLock wakeLock;

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public TaskWorker(Context context) {
        super("TaskWorker");
        this.context = context;
        // run accepts a null lock and then works without one.
        this.wakeLock = WakeLockUtils.createWakeLock(context, "VoiceClock:TaskWorker");
    }

    /**
     * リクエストからタスクを作成してキューに追加します。
     * タスクの作成は呼び出し元のスレッドで行います。
     */
    void post(Intent intent, int startId) {
        Task task = createTask(intent, startId);
        synchronized (this) {
            // Adding and notifying under the monitor keeps the waiting loop in run from missing a
            // task added between its isEmpty check and wait().
            taskQueue.add(task);
            notifyAll();
        }
    }

    /**
     * 処理ループを終了させます。
     */
    void quit() {
        // The flag is volatile, so the loop sees it between tasks even while busy; the notifyAll
        // wakes it if it is waiting.
        finished = true;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * キューのタスクを順に処理し、キューが空になれば {@link #waitForTask(Task)} でサービスの停止か次のタスクを待ちます。
     */
    @Override
    public void run() {
        if (wakeLock != null) {
            wakeLock.acquire();
        }
        try {
            // Null until the first task finishes, so waitForTask cannot stop the service before
            // any request was processed.
            Task lastTask = null;
            while (!finished) {
                // Tasks are processed in the order they were posted.
                Task task = taskQueue.poll();
                if (task != null) {
                    processTask(task);
                    lastTask = task;
                } else if (waitForTask(lastTask)) {
                    break;
                } else {
                    // The service was not stopped because a newer start id exists. Its task is
                    // queued shortly, so wait for it here instead of polling.
                    synchronized (this) {
                        // The loop guards against spurious wakeups and ends either on a new task
                        // or on quit.
                        while (taskQueue.isEmpty() && !finished) {
                            wait();
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop and is logged at debug level only.
            AppLog.debug("TaskWorker", e);
        } finally {
            if (wakeLock != null) {
                // The release in finally pairs with the acquire at the top, so the lock is held
                // for the whole life of the loop.
                wakeLock.release();
            }
        }
    }

    /**
     * Intent と開始 ID からタスクを作成します。
     */
    protected Task createTask(Intent intent, int startId) {
        return new Task(intent, startId);
    }

    /**
     * タスクを処理します。ワーカースレッドで呼ばれます。
     */
    protected abstract void processTask(Task task);

    /**
     * キューが空のときに呼ばれ、最後のタスクの開始 ID でサービスの停止を試みます。
     *
     * @param task 最後に処理したタスク。まだ無い場合は null
     * @return サービスを停止した場合 true, 処理を続ける場合 false
     */
    protected boolean waitForTask(Task task) {
        // The last processed task's start id goes to stopServiceById. If a newer request has
        // arrived, the stop is refused and the loop keeps going, e.g. last task id 3 while id 4 is
        // pending returns false.
        if (task != null && taskQueue.isEmpty() && stopServiceById(task.startId)) {
            finished = true;
            return true;
        }
        return false;
    }

    /**
     * 開始 ID が最新の場合にサービスを停止します。
     *
     * @return サービスを停止した場合 true
     */
    protected abstract boolean stopServiceById(int startId);

    /**
     * サービスへのリクエスト1件分のタスク
     */
    public static class Task {

        /**
         * サービスに渡された Intent (null の場合あり)
         */
        public final Intent intent;

        /**
         * サービスの開始 ID
         */
        public final int startId;

        /**
         * コンストラクタ
         */
        public Task(Intent intent, int startId) {
            this.intent = intent;
            this.startId = startId;
        }
    }
}

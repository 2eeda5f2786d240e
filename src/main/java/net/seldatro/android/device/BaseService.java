/*
 * Started service that hands each start request to a single TaskWorker thread, which the subclass
 * creates on the first request. The worker decides when to stop the service, and onDestroy then
 * ends its loop.
 */
package net.seldatro.android.device;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 届いた Intent をワーカースレッドで順に処理し、最後の処理が終わると自身を停止するサービス
 */
public abstract class BaseService extends Service {

    /**
     * リクエストを処理するワーカー
     */
    private TaskWorker worker = null;

    /**
     * リクエストを処理するワーカーを生成します。
     */
    protected abstract TaskWorker createWorker();

    /**
     * Intent をワーカーに渡します。ワーカーは最初のリクエストで生成され、開始されます。
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (worker == null) {
            worker = createWorker();
            // The worker is started once and later requests reuse it, so all tasks run one at a
            // time in arrival order.
            worker.start();
        }
        worker.post(intent, startId);
        // Not sticky: a killed service is not restarted with a null Intent.
        return START_NOT_STICKY;
    }

    /**
     * ワーカーの処理ループを終了させます。
     */
    @Override
    public void onDestroy() {
        if (worker != null) {
            // quit only sets the flag and wakes the thread; a task already running runs to its
            // end.
            worker.quit();
            worker = null;
        }
        super.onDestroy();
    }

    /**
     * バインドには対応しません。
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

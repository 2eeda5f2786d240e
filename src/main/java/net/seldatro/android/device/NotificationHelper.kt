package net.seldatro.android.device

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.support.v4.app.NotificationCompat

/** 通知関連の便利クラス
 */
object NotificationHelper {


    /**
     * 通知を作成します。
     *
     * 内部処理では NotificationCompat.Builder を使用しています。
     *
     * @param context           Context
     * @param channelId         通知チャンネル の ID（Android O 以降用）
     * @param smallIcon         小さいアイコン の Resource ID
     * @param whenTime          タイムスタンプ時刻（Milliseconds since January 1, 1970）
     * @param title             タイトル
     * @param text              詳細情報 テキスト
     * @param contentIntent     通知タップ時に Launch する Activity
     * @return                  通知
     */
    @JvmStatic
    fun buildNotification(
            context: Context,
            channelId: String,
            smallIcon: Int,
            whenTime: Long,
            title: String,
            text: String,
            contentIntent: PendingIntent
    ): Notification {

        // The channel ID only applies on Android O and later. It must name a channel already
        // registered with createChannel, or the system will not show the notification.
        val builder = NotificationCompat.Builder(
                context,
                channelId
        )
        // A small icon is required for every notification. The whenTime value is epoch
        // milliseconds, so System.currentTimeMillis() gives the current time.
        return builder
                .setSmallIcon(smallIcon)
                .setWhen(whenTime)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .build()
    }


    /**
     * 通知チャンネル を作成します。
     *
     * @param context           Context
     * @param channelId         ID
     * @param name              チャンネル名
     * @param description       チャンネルの説明
     * @param importance        重要度
     */
    @JvmStatic
    fun createChannel(context: Context, channelId: String, name: String, description: String, importance: Int) {
        // 通知チャンネル の作成
        val channel = NotificationChannel(channelId, name, importance)

        // 通知チャンネルの説明を設定
        channel.description = description

        // 通知マネージャー にチャンネルを登録
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // If a channel with the same ID already exists, this updates its name and description but
        // keeps the importance it was created with.
        notificationManager.createNotificationChannel(channel)
    }

}

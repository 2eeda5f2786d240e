/*
 * Mixes several WAV sources into one PCM buffer and plays it through an AudioTrack. Callers add
 * SequenceItems, call prepare() once, and then call play(). prepare opens each source's reader and
 * places each item on a frame timeline, offsetMs after the previous item's end. It sizes one
 * buffer to the furthest end, fills it with silence and adds every source in with clipping, using
 * the first source's format for all. play streams that buffer to a new MODE_STREAM track, waits
 * about one buffer's playback, and releases the track. state enforces INIT, then PREPARED, then
 * PLAYING, then back to PREPARED, so play can be repeated.
 */
package net.seldatro.android.audio;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import net.seldatro.android.device.AppLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 複数のWAVEファイルを指定したタイミングでミックスして再生するクラス
 */
public class WaveFileSequencer {

    private static final String TAG = "WaveFileSequencer";

    /** 音声データのソースと、その再生タイミング */
    public static class SequenceItem {
        /** 音声データのソース */
        public WavSource source;
        /** 直前のアイテムの終了位置から、この音声を再生するまでのオフセット（ミリ秒） */
        public int offsetMs;
    };

    /**
     * 再生状態の遷移。<br>
     *    初期化→ INIT<br>
     *    prepare()呼び出し → PREPARED<br>
     *    play() → PLAYING →再生ループ脱出でPREPARED遷移<br>
     */
    private enum PlayState {
        INIT,           // newした時点
        PREPARED,       // prepare()完了
        PLAYING         // play()時（再生中）
    };

    /** 現在の状態 */
    private PlayState state;

    /**
     * Set by prepare from the first item's reader and used by play for the track's format and
     * buffer sizing.
     */
    private WaveFormat format;

    /**
     * Mixed PCM bytes for the whole sequence; stays null until prepare succeeds.
     */
    private byte[] data;

    /**
     * Read only when play builds the AudioAttributes, so setUsage affects the next play.
     */
    private int usage = AudioAttributes.USAGE_NOTIFICATION_EVENT; // AudioAttributesのusage値

    /** 音声再生に使用するAudioTrack */
    private AudioTrack audioTrack = null;

    /** 音声データのソースを登録したリスト */
    private final List<SequenceItem> items = new ArrayList<>();

    /** コンストラクタ */
    public WaveFileSequencer() {
        state = PlayState.INIT;
    }

    /** バッファ分の再生時間だけ待機します。 */
    private synchronized void waitForPlayback(final WaveFormat waveFormat, final int bufferSize) {
        // Frames in the buffer times 1000 divided by the rate gives milliseconds. For example,
        // 7056 bytes / 4 = 1764 frames, and 1764 * 1000 / 44100 = 40 ms. The +1 keeps the timeout
        // above zero, since wait(0) waits with no time limit.
        final int playTime = bufferSize / waveFormat.getBlockAlign() * 1000 / waveFormat.getSampleRate();
        try {
            wait(playTime + 1);
        } catch (final InterruptedException e) {
            // An interrupt only shortens the wait; play then goes on to release the track.
            AppLog.verbose(TAG, e);
        }
    }

    /**
     * 音声再生に使用した AudioTrackをリリースします。
     *
     * @param track リリース対象のAudioTrack（nullは不可）
     */
    private synchronized void releaseTrack(final AudioTrack track) {
        try {
            // stop is only attempted while playing, and a stop failure is logged so that release
            // still runs.
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                try {
                    track.stop();
                } catch (final IllegalStateException e) {
                    AppLog.info(TAG, "cleanupAudioTrack: ERROR on stop AudioTrack", e);
                }
            }
            track.release();
        } catch (final Throwable e) {
            AppLog.warn(TAG, "cleanupAudioTrack: ERROR", e);
        }
    }

    /**
     * Converts an unsigned 8-bit sample to signed: 0x80 becomes 0, 0xFF becomes 127 and 0x00
     * becomes -128.
     */
    private static int readSigned8(byte[] data, int pos) {
        return (data[pos] & 0xFF) - 128;
    }

    private static void mix8Bit(byte[] dest, int destPosition, int sampleFrames, int channels, InputStream src) throws IOException {
        // This counts samples, not frames; each 8-bit sample is one byte, so destPosition moves
        // one byte per sample.
        final int dataSize = sampleFrames * channels;
        byte[] tmpUnsigned = new byte[1];
        for (int i = 0; i < dataSize; ++i, ++destPosition) {
            if (src.read(tmpUnsigned) < 1) {
                AppLog.error(TAG, "writeAudio: Insufficient source end");
                break;
            }
            // Worked example: dest 0xC0 (64) plus source 0xE0 (96) is 160, clipped to 127, and
            // stored as 127 + 128 = 0xFF.
            int tmp = readSigned8(dest, destPosition) + readSigned8(tmpUnsigned, 0);
            if (tmp > Byte.MAX_VALUE) {
                tmp = Byte.MAX_VALUE;
            } else if (tmp < Byte.MIN_VALUE) {
                tmp = Byte.MIN_VALUE;
            }
            // 8bit PCM は unsigned で格納する
            tmp += 128;
            dest[destPosition] = (byte) tmp;
        }
    }

    /**
     * Reads little-endian: the low byte is masked and the high byte keeps its sign. For example,
     * 0x00 then 0xFF gives -256.
     */
    private static int readSigned16(byte[] data, int pos) {
        final int l = data[pos] & 0xFF;
        final int h = data[pos + 1];
        return (h << 8) | l;
    }

    private static void mix16Bit(byte[] dest, int destPosition, int sampleFrames, int channels, InputStream src) throws IOException {
        // Each 16-bit sample takes two bytes, so destPosition moves once in the loop header and
        // once in the body.
        final int dataSize = sampleFrames * channels;
        byte[] srcSample = new byte[2];
        for (int i = 0; i < dataSize; ++i, ++destPosition) {
            if (src.read(srcSample) < 2) {
                AppLog.error(TAG, "writeAudio: Insufficient source end");
                break;
            }
            // Worked example: 20000 + 20000 = 40000 is clipped to 32767 and written back as 0xFF
            // then 0x7F.
            int tmp = readSigned16(dest, destPosition) + readSigned16(srcSample, 0);
            if (tmp > Short.MAX_VALUE) {
                tmp = Short.MAX_VALUE;
            } else if (tmp < Short.MIN_VALUE) {
                tmp = Short.MIN_VALUE;
            }
            dest[destPosition++] = (byte) tmp;
            dest[destPosition] = (byte) (tmp >> 8);
        }
    }

    /** 音データミックス先のバッファに、指定ウェーブファイルの内容をミックスする */
    private static void mixSequenceItem(byte[] dest, WaveFormat format, int startFrame, WavReader reader) throws IOException {
        // All offsets use the shared format passed in, not the reader's own. For example, an item
        // at startFrame 22050 with blockAlign 4 starts at byte 88200.
        final int blockAlign = format.getBlockAlign();
        final int bytesPerSample = (format.getBitsPerSample() / 8); // 8bit:1, 16bit:2
        int destPosition = startFrame * blockAlign;
        final int sampleFrames = reader.getDataSize() / blockAlign;

        InputStream readStream = new BufferedInputStream(reader.getStream());
        try {
            // Only 8-bit and 16-bit sources are mixed; other depths only log and leave dest as it
            // was.
            switch (bytesPerSample) {
                case 1:
                    mix8Bit(dest, destPosition, sampleFrames, format.getChannels(), readStream);
                    break;
                case 2:
                    mix16Bit(dest, destPosition, sampleFrames, format.getChannels(), readStream);
                    break;
                default:
                    AppLog.error(TAG, "writeAudio: Unknown bitsPerSample value(" + format.getBitsPerSample());
            }
        } finally {
            try {
                // Closing the buffered stream also closes the reader's limited stream and, through
                // it, the reader's base stream.
                readStream.close();
            } catch (final Exception e) {
                // A close failure is only logged, so mixing of later items goes on.
                AppLog.info(TAG, e);
            }
        }
    }

    /**
     * Despite its name, this returns the channel mask that getMinBufferSize takes as its channel
     * configuration.
     */
    private static int toEncodingBits(final int channels) {
        return toChannelConfig(channels);
    }

    private static int toPcmEncoding(final int bitsPerSample) {
        // AndroidではPCM8bitは unsigned、PCM16bit は signed
        switch (bitsPerSample) {
            case 8: return AudioFormat.ENCODING_PCM_8BIT;
            case 16: return AudioFormat.ENCODING_PCM_16BIT;
            // Depths other than 8 and 16 map to 0.
            default: return 0;
        }
    }

    @TargetApi(5)
    private static int toChannelConfig(final int channels) {
        // チャンネル数指定
        switch (channels) {
            case 1: return AudioFormat.CHANNEL_OUT_MONO;
            case 2: return AudioFormat.CHANNEL_OUT_STEREO;
            default: return 0;
        }
    }

    /**
     * 再生に必要なデータ準備を行います。<br>
     * このメソッド呼び出し後にアイテムを追加しても、再生結果は変わりません。<br>
     * @throws IllegalStateException ソースデータが登録されていない、または状態不正
     */
    public void prepare() throws IOException {
        // Only a successful prepare leaves INIT, so a second call always throws, while a failed
        // first call can be retried.
        if (state != PlayState.INIT) {
            // 二重呼び出しは原則エラー
            throw new IllegalStateException();
        }
        if (items.size() == 0) {
            // 登録データがない
            throw new IllegalStateException();
        }

        WaveFormat waveFormat = null;
        byte[] tempData = null;

        // This snapshot is why items added after prepare do not change what plays.
        SequenceItem[] tempItems = items.toArray(new SequenceItem[0]);
        int[] startPos = new int[tempItems.length];
        WavReader[] streams = new WavReader[tempItems.length];

        // Both positions count frames, not bytes.
        int position = 0; // 直前のアイテムの終了位置（フレーム）
        int maxPos = 0; // もっとも後ろのアイテムの終了位置（フレーム）

        try {
            for (int i = 0; i < tempItems.length; ++i) {
                SequenceItem item = tempItems[i];

                // If createReader throws, the finally block below closes the readers that were
                // already opened.
                streams[i] = item.source.createReader();
                if (i == 0) {
                    // 最初の一つ目だけ、フォーマットを読み取っておく
                    waveFormat = streams[i].getFormat();
                }

                // この item のストリーム再生開始位置
                int startPosition = position + (int) ((long) item.offsetMs * waveFormat.getSampleRate() / 1000);
                // Offsets are converted in long: 500 ms at 44100 Hz adds 22050 frames. A negative
                // offset can move an item before the previous item's end, but never before frame
                // 0.
                if (startPosition < 0) {
                    startPosition = 0;
                }

                startPos[i] = startPosition;
                // The next item's offset counts from this item's end even when an earlier item
                // ends later, so maxPos tracks the furthest end separately.
                position = startPosition + streams[i].getDataSize() / waveFormat.getBlockAlign();
                // 最大再生ポジションを更新
                maxPos = Math.max(maxPos, position);
            }
            if (waveFormat == null) {
                throw new NullPointerException();
            }
            // 登録されたすべてのデータをミックスして読み込むサイズ
            final int dataSize = maxPos * waveFormat.getBlockAlign();

            // For example, maxPos 66150 with blockAlign 4 gives a 264600-byte buffer.
            tempData = new byte[dataSize];

            // 無音状態の値を設定
            if (waveFormat.getBitsPerSample() != 8) {
                // Silence is 0 for signed 16-bit data and 0x80 for unsigned 8-bit data, so
                // untouched frames mix as zero.
                Arrays.fill(tempData, 0, tempData.length, (byte) 0x00); // 無音で初期化
            } else {
                Arrays.fill(tempData, 0, tempData.length, (byte) 0x80); // 無音で初期化
            }

            // 各SequenceItemを読み込んで、音データにミックスします
            for (int i = 0; i < tempItems.length; ++i) {
                // Overlapping items add together in list order; clipping happens after each
                // addition, so the order matters once samples saturate.
                mixSequenceItem(tempData, waveFormat, startPos[i], streams[i]);
                // Closing early frees the source; the second close in finally returns at once
                // because WavReader.close checks its closed flag.
                streams[i].close();
            }
        } finally {
            // 途中で例外が発生した場合も、開いた読み取りオブジェクトをすべてクローズする
            for (WavReader stream : streams) {
                if (stream != null) {
                    stream.close();
                }
            }
        }

        // 無事に処理が完了したら、フィールドに登録
        data = tempData;
        // The fields are only assigned after every step succeeds, so an exception leaves the
        // sequencer in INIT.
        format = waveFormat;
        state = PlayState.PREPARED;
    }

    public void setUsage(int value) {
        usage = value;
    }

    /**
     * 音データの追加
     */
    public void addItem(SequenceItem item) {
        items.add(item);
    }

    /**
     * 準備したデータを再生します。<br>
     *
     * @throws IllegalStateException 準備が完了していない、または再生中
     */
    public void play() throws Exception {
        // Calling play before prepare, or while another play is running, throws.
        if (state != PlayState.PREPARED) {
            throw new IllegalStateException();
        }
        state = PlayState.PLAYING;
        try {
            final WaveFormat format = this.format;
            final byte[] data = this.data;
            AppLog.debug(TAG, "play: format = " + format.toString());

            final int minBufferSize = AudioTrack.getMinBufferSize(
                    format.getSampleRate(), toEncodingBits(format.getChannels()), toPcmEncoding(format.getBitsPerSample()));

            // バッファサイズの調整(ブロックアライメントで修正)
            int bufferSize = minBufferSize;
            // Rounds up to a whole number of frames: 7058 with blockAlign 4 leaves a remainder of
            // 2, giving 7060.
            if ((bufferSize % format.getBlockAlign()) != 0) {
                bufferSize += format.getBlockAlign() - (bufferSize % format.getBlockAlign());
            }

            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(usage)
                            .build())
                    .setAudioFormat(format.toAudioFormat())
                    .setBufferSizeInBytes(bufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            // 最初のバッファリング
            int writeTotal = audioTrack.write(data, 0, data.length);

            // 再生開始
            audioTrack.play();

            // すべて書き込めなかった場合は、残りを書き込む
            if (writeTotal < data.length) {
                // The first write may take only part of the data; the loop writes the rest while
                // playback runs.
                boolean validWriteData = true;

                for (; ; ) {
                    final int writeSize = audioTrack.write(
                            data, writeTotal, data.length - writeTotal);
                    // Zero or a negative error code stops the writing and skips the final wait.
                    if (writeSize <= 0) {
                        // 書き込みエラー発生
                        validWriteData = false;
                        break;
                    }
                    writeTotal += writeSize;
                    if (writeTotal >= data.length) {
                        // すべて書き込んだので抜ける
                        break;
                    }
                }
                if (validWriteData) {
                    // Waiting about one buffer's duration lets the audio still queued in the track
                    // play out before release.
                    waitForPlayback(format, bufferSize);
                }
            } else {    // すべて書き込めた場合は待つ
                waitForPlayback(format, bufferSize);
            }
        } finally {
            // The track is released even on failure, and state returns to PREPARED so play can be
            // called again.
            if (audioTrack != null) {
                releaseTrack(audioTrack);
            }
            state = PlayState.PREPARED;
        }
    }
}

package net.seldatro.android.audio;

import android.media.AudioFormat;

import java.util.Arrays;

/**
 * Wave ファイルのフォーマット情報
 */
public class WaveFormat {
	/**
	 * フォーマットタグ。 RIFF SPEC fmtチャンク(Resource Interchange File Format Specification fmt
	 * chunk)の wFormatTag に相当
	 */
	private int formatTag = 0;

	/**
	 * チャンネル数。 mono=1, stereo=2 RIFF SPEC fmtチャンク(Resource Interchange File Format
	 * Specification fmt chunk)の nChannels に相当
	 */
	private int channels = 0;

	/**
	 * サンプリング周波数(サンプル／秒) RIFF SPEC fmtチャンク(Resource Interchange File Format
	 * Specification fmt chunk)の nSamplesPerSec に相当
	 */
	private int sampleRate = 0;

	/**
	 * 1秒あたりのデータサイズ。 nBlockAlign（サンプルあたりの byte数） ＝ nChannels * nBits(量子化ビット)/8 RIFF
	 * SPEC fmtチャンク(Resource Interchange File Format Specification fmt chunk)の
	 * nAvgBytesPerSec に相当
	 */
	private int byteRate = 0;

	/**
	 * データの単位(サンプルあたりのbyte数) nBlockAlign（サンプルあたりの byte数） ＝ nChannels * nBits(量子化ビット)/8 RIFF
	 * SPEC fmtチャンク(Resource Interchange File Format Specification fmt chunk)の
	 * nBlockAlign に相当
	 */
	private int blockAlign = 0;

	/**
	 * 量子化ビット数 RIFF SPEC fmtチャンク(Resource Interchange File Format Specification fmt
	 * chunk)の wBitsPerSample に相当
	 */
	private int bitsPerSample = 0;

	/**
	 * 付加情報サイズ RIFF SPEC fmtチャンク(Resource Interchange File Format Specification fmt
	 * chunk)の cbSize に相当
	 */
	private int extraSize = 0;

	/**
	 * 付加情報 RIFF SPEC fmtチャンク(Resource Interchange File Format Specification fmt
	 * chunk)の付加情報に相当
	 */
	private byte[] extra = null;

	// コンストラクタ
	public WaveFormat() {
		// A new object has every field at 0 and extra null, so toAudioFormat fails until bits per
		// sample and channels are set.
		;
	}

	// WaveFormatEx から AudioFormat のエンコーディング値を取得する。
	private int getEncoding() throws Exception {
		// Only 8 and 16 bits are mapped, and formatTag is not consulted. Any other width,
		// including the initial 0, throws a plain Exception.
		int encoding;
		int wBitsPerSample = getBitsPerSample();
		switch (wBitsPerSample) {
		case 16:
			encoding = AudioFormat.ENCODING_PCM_16BIT;
			break;
		case 8:
			encoding = AudioFormat.ENCODING_PCM_8BIT;
			break;
		default:
			throw new Exception("wBitsPerSample not supported: " + wBitsPerSample);
		}
		return encoding;
	}

	// WaveFormatEx から AudioFormat のチャンネルマスクを取得する。
	private int getChannelMask() throws Exception {
		// Only 1 or 2 channels are mapped. Any other count throws, so multichannel data cannot be
		// converted.
		int channelMask;
		final int nChannels = getChannels();
		switch (nChannels) {
		case 1:
			channelMask = AudioFormat.CHANNEL_OUT_MONO;
			break;
		case 2:
			channelMask = AudioFormat.CHANNEL_OUT_STEREO;
			break;
		default:
			throw new Exception("nChannels not supported: " + nChannels);
		}
		return channelMask;
	}

	/**
	 * フォーマットタグ。 RIFF SPEC fmtチャンク(Resource Interchange File Format Specification fmt
	 * chunk)の wFormatTag に相当
	 */
	public int getFormatTag() {
		return this.formatTag;
	}

	public void setFormatTag(int formatTag) {
		this.formatTag = formatTag;
	}

	/**
	 * The array reference is stored as given, so later writes to the caller's array change this
	 * object.
	 */
	public void setExtra(byte[] extra) {
		this.extra = extra;
	}

	/**
	 * チャンネル数。 mono=1, stereo=2 RIFF SPEC fmtチャンク(Resource Interchange File Format
	 * Specification fmt chunk)の nChannels に相当
	 */
	public int getChannels() {
		return this.channels;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	/**
	 * サンプリング周波数(サンプル／秒) RIFF SPEC fmtチャンク(Resource Interchange File Format
	 * Specification fmt chunk)の nSamplesPerSec に相当
	 */
	public int getSampleRate() {
		return this.sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * 1秒あたりのデータサイズ。 nBlockAlign（サンプルあたりの byte数） ＝ nChannels * nBits(量子化ビット)/8 RIFF
	 * SPEC fmtチャンク(Resource Interchange File Format Specification fmt chunk)の
	 * nAvgBytesPerSec に相当
	 */
	public int getByteRate() {
		return this.byteRate;
	}

	public void setByteRate(int byteRate) {
		this.byteRate = byteRate;
	}

	/**
	 * データの単位(サンプルあたりのbyte数) nBlockAlign（サンプルあたりの byte数） ＝ nChannels * nBits(量子化ビット)/8 RIFF
	 * SPEC fmtチャンク(Resource Interchange File Format Specification fmt chunk)の
	 * nBlockAlign に相当
	 */
	public int getBlockAlign() {
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign) {
		this.blockAlign = blockAlign;
	}

	/**
	 * オブジェクトの等値比較。内容が一致すれば等しい
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof WaveFormat)) {
			return false;
		}

		// Every field is compared through the getters, so a read-only view equals its source.
		// extraSize is not checked against extra.length.
		WaveFormat other = (WaveFormat) obj;
		if (this.getFormatTag() != other.getFormatTag()) {
			return false;
		}
		if (this.getChannels() != other.getChannels()) {
			return false;
		}
		if (this.getSampleRate() != other.getSampleRate()) {
			return false;
		}
		if (this.getByteRate() != other.getByteRate()) {
			return false;
		}
		if (this.getBlockAlign() != other.getBlockAlign()) {
			return false;
		}
		if (this.getBitsPerSample() != other.getBitsPerSample()) {
			return false;
		}
		if (this.getExtraSize() != other.getExtraSize()) {
			return false;
		}
		byte[] lhsExtra = this.getExtra();
		byte[] rhsExtra = other.getExtra();
		// Two null extras are equal. A null extra and an empty array are not equal.
		if (lhsExtra != null) {
			if (rhsExtra == null) {
				return false;
			}
			if (lhsExtra.length != rhsExtra.length) {
				return false;
			}
			if (!Arrays.equals(lhsExtra, rhsExtra)) {
				return false;
			}
		} else {
			if (rhsExtra != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 量子化ビット数 RIFF SPEC fmtチャンク(Resource Interchange File Format Specification fmt
	 * chunk)の wBitsPerSample に相当
	 */
	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	/**
	 * 付加情報サイズ RIFF SPEC fmtチャンク(Resource Interchange File Format Specification fmt
	 * chunk)の cbSize に相当
	 */
	public int getExtraSize() {
		return extraSize;
	}

	public void setExtraSize(int extraSize) {
		this.extraSize = extraSize;
	}

	/**
	 * 付加情報 RIFF SPEC fmtチャンク(Resource Interchange File Format Specification fmt
	 * chunk)の付加情報に相当
	 */
	public byte[] getExtra() {
		return this.extra;
	}

	@Override
	public int hashCode() {
		// toString prints every field that equals compares, with extra as hex, so equal objects
		// give equal hashes.
		return toString().hashCode();
	}

	/**
	 * 読み出し専用のオブジェクトを取得する。
	 */
	public WaveFormat asReadOnly() {
		// The view reads through to this object, so later setter calls here show through the view.
		// Setters called on the view change only fields its getters never read.
		return new ReadOnlyWaveFormat(this);
	}

	/**
	 * AudioFormatオブジェクトに変換する。
	 */
	public AudioFormat toAudioFormat() throws Exception {

		// byteRate, blockAlign, formatTag and extra are ignored. An unsupported width or channel
		// count throws here.
		return new AudioFormat.Builder().setEncoding(this.getEncoding()).setSampleRate(this.getSampleRate())
				.setChannelMask(this.getChannelMask()).build();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		// For example, 2 channels at 44100 Hz and 16 bits with tag t give
		// "WaveFormat:t,2,44100,176400,4,16,0", where 176400 = 44100 * 4.
		sb.append("WaveFormat:").append(this.getFormatTag());
		sb.append(',').append(this.getChannels());
		sb.append(',').append(this.getSampleRate());
		sb.append(',').append(this.getByteRate());
		sb.append(',').append(this.getBlockAlign());
		sb.append(',').append(this.getBitsPerSample());
		sb.append(',').append(this.getExtraSize());
		byte[] extra = this.getExtra();
		// A null extra prints nothing, while an empty array prints ",{}".
		if (extra != null) {
			sb.append(",{");
			boolean first = true;
			for (byte b : extra) {
				if (first) {
					first = false;
				} else {
					sb.append(':');
				}
				// With a byte argument, %X prints the unsigned value, so -1 gives "FF". Bytes are
				// joined by ':', as in {01:AB}.
				sb.append(String.format("%02X", b));
			}
			sb.append('}');
		}
		return sb.toString();
	}

	static private class ReadOnlyWaveFormat extends WaveFormat {
		private WaveFormat delegate = null;

		public ReadOnlyWaveFormat(WaveFormat delegate) {
			this.delegate = delegate;
		}

		@Override
		public int getFormatTag() {
			return this.delegate.getFormatTag();
		}

		@Override
		public int getChannels() {
			return this.delegate.getChannels();
		}

		@Override
		public int getSampleRate() {
			return this.delegate.getSampleRate();
		}

		@Override
		public int getByteRate() {
			return this.delegate.getByteRate();
		}

		@Override
		public int getBlockAlign() {
			return this.delegate.getBlockAlign();
		}

		@Override
		public int getBitsPerSample() {
			return this.delegate.getBitsPerSample();
		}

		@Override
		public int getExtraSize() {
			return this.delegate.getExtraSize();
		}

		@Override
		public byte[] getExtra() {
			byte[] extra = this.delegate.getExtra();
			if (extra == null) {
				return null;
			}
			// A copy is returned so callers cannot change the wrapped object's array. The base
			// getter returns the stored array itself.
			return extra.clone();
		}
	}
}

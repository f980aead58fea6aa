/*
 * Captures raw PCM audio on its own thread and hands each filled buffer to a callback. A caller
 * sets source, rate, channel, format and callback, then calls startRecording, which raises the
 * volatile flag and starts the thread. run builds the AudioRecord, reads 2048-byte chunks in a
 * loop, and leaves once the flag is cleared by stopRecording, a nonzero callback result, an
 * exception or a too-fast read rate. The recorder is then stopped and released.
 */
package com.ZaldaTo.rec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ZaldaTo.common.utils.LogUtils;

public class AudioRecoderThread extends Thread {

	private final static String TAG = "RECPLAY";
	private AudioRecord audioRecord;
	private int audioSource = MediaRecorder.AudioSource.MIC;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private int channel = AudioFormat.CHANNEL_IN_MONO;
	private int sampleRate = 8000;

	/**
	 * Volatile because stopRecording writes it from the caller's thread while run reads it in the
	 * loop.
	 */
	private volatile boolean isRecordingStart = false;

	private Callback callback = null;

	AudioRecoderThread() {

	}

	void setAudioSource(int audioSource) {
		this.audioSource = audioSource;
	}

	void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	void setChannel(int channel) {
		this.channel = channel;
	}

	void setAudioFormat(int audioFormat) {
		this.audioFormat = audioFormat;
	}

	void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Thread.start throws IllegalThreadStateException on a second call, so once stopped this
	 * instance cannot record again.
	 */
	void startRecording() {
		if (isRecordingStart) {
			LogUtils.e(TAG, "audio already recording.");
			return;
		}
		LogUtils.i(TAG, "startRecording.");
		isRecordingStart = true;
		start();
	}

	void stopRecording() {
		LogUtils.i(TAG, "stopRecording.");
		isRecordingStart = false;
	}

	private boolean prepareAudio() {
		try {
			int nPrepareBufferSize = 2048;
			int MinBufferSize = AudioRecord.getMinBufferSize(sampleRate,
					channel, audioFormat);
			// A zero minimum throws ArithmeticException, which the catch turns into false.
			// Example: if the minimum were 640 bytes, 2048 / 640 = 3 by integer division, plus 3
			// gives 6 × 640 = 3840 bytes, a multiple of the minimum above one 2048-byte read.
			int nBufferSize = (nPrepareBufferSize / MinBufferSize + 3)
					* MinBufferSize;
			LogUtils.i(TAG, "MinBufferSize = " + MinBufferSize
					+ ", cacheBufferSize = " + nBufferSize);
			audioRecord = new AudioRecord(audioSource, sampleRate, channel,
					audioFormat, nBufferSize);
			return true;
		} catch (Exception e) {
			LogUtils.e(TAG, "prepareAudio failed." + e.getMessage());
		}
		return false;
	}

	@Override
	public void run() {
		if (!prepareAudio()) {
			stopRecording();
			return;
		}

		// Raised only after preparation succeeds, so the read loop runs at audio priority.
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		try {
			audioRecord.startRecording();
		} catch (Exception e) {
			LogUtils.e(TAG, "audioRecord.startRecording failed."
					+ e.getMessage());
			try {
				audioRecord.release();
			} catch (Exception e2) {

			}
			stopRecording();
			return;
		}

		int nReadBufferSize = 2048;

		LogUtils.i(TAG, "nReadBufferSize = " + nReadBufferSize);

		long readCount = 0;
		long oldTime = System.currentTimeMillis();
		long tmpTime = 0;

		byte[] audio_buff = new byte[nReadBufferSize];

		while (true) {
			try {
				int nCount = audioRecord.read(audio_buff, 0, audio_buff.length);
				// Checked right after the blocking read, so a chunk that arrives after
				// stopRecording is dropped, not passed on.
				if (!isRecordingStart) {
					LogUtils.i(TAG, "exit audio record.");
					break;
				}

				if (nCount > 0) {
					readCount++;
					tmpTime = System.currentTimeMillis();

					// 防止比确实读取数据的频率太高了。
					if (readCount == 80 && (tmpTime - oldTime) < 1000) {
						LogUtils.e(TAG, "readCount > 80 in 1s.");
						stopRecording();
						break;
					}

					if (callback != null) {
						// A nonzero return ends recording at the flag check below the try.
						if (callback.onCallback(audio_buff, nCount) != 0) {
							LogUtils.i(TAG, "callback ret != 0.");
							stopRecording();
						}
					}
				}
			} catch (Exception e) {
				// Any exception from a read or the callback stops recording instead of retrying.
				stopRecording();
				LogUtils.e(TAG, "" + e.getMessage());
			}
			if (!isRecordingStart) {
				LogUtils.i(TAG, "exit audio record.");
				break;
			}
		}

		// Errors here are ignored so the reference is still cleared.
		try {
			audioRecord.stop();
			LogUtils.i(TAG, "audioRecord.stoped.");
			audioRecord.release();
			LogUtils.i(TAG, "audioRecord.released.");
		} catch (Exception e) {
		}
		audioRecord = null;
	}

	public interface Callback {
		public int onCallback(byte[] audioBatch, int size);
	}
}

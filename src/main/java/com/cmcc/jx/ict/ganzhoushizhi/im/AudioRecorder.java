/*
 * Records microphone audio to an AMR file under the voice directory and plays such files back
 * through a MediaPlayer. Each instance owns one MediaRecorder for a single start and stop cycle,
 * and reName then stamps the length into the file name. isPlaying and playSource are static, so
 * they are shared by all instances, while the player and its callback belong to the instance.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.cmcc.jx.ict.ganzhoushizhi.ContactContants;

import java.io.File;
import java.io.IOException;

/**
 * 播放音频接口
 * 
 */
public class AudioRecorder {

	private static final int SAMPLE_RATE_IN_HZ = 8000;

	private MediaRecorder mediaRecorder;

	private MediaPlayer mediaPlayer = null;
	private String path;

	// 判断语音是否在播放
	public static boolean isPlaying = false;
	private static String playSource = null;

	private Context context;
	private MediaPlayerCallback mMediaPlayerCallback;

	public interface MediaPlayerCallback {
		void onStart();

		void onStop();
	}

	public AudioRecorder(String outFilePath, Context context) {
		super();
		if (mediaRecorder == null) {
			mediaRecorder = new MediaRecorder();
		}
		this.path = sanitizePath(outFilePath);
		this.context = context;
	}

	/**
	 * 拼接语音文件的完整路径（语音目录 + 文件名 + .amr）
	 * 
	 * @param outFilePath
	 * @return
	 */
	private String sanitizePath(String outFilePath) {
		return ContactContants.FILE_VOICE_PATH + outFilePath + ".amr";
	}

	public String getPath() {
		return path;
	}

	/**
	 * Creates the parent directory first, then configures the recorder in the order MediaRecorder
	 * requires: source, output format, encoder, output file, prepare, start. Reordering these
	 * steps throws IllegalStateException.
	 */
	public void start() throws IOException {
		File directory = new File(path).getParentFile();
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IOException("该文件路径不能被创建!");
		}
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mediaRecorder.setOutputFile(path);

		mediaRecorder.prepare();
		mediaRecorder.start();
	}

	public void stop() {
		// Once released, this recorder cannot be started again, so each recording needs a new
		// AudioRecorder. stop() throws when no audio was captured yet; the recorder is released anyway.
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
		}
		mediaRecorder.release();
	}

	/**
	 * Inserts the length in tenths of a second before the extension and points path at the new
	 * name: for abc.amr and 3.47 s, (int)(34.7) gives abc_34.amr.
	 */
	public void reName(float record_time) {
		File oldFile = new File(this.getPath());
		String[] f = oldFile.getName().split("\\.");
		String new_path = oldFile.getParent() + "/" + f[0] + "_"
				+ (int) (10 * record_time) + "." + f[1];
		oldFile.renameTo(new File(new_path));
		path = new_path;
	}

	/**
	 * Returns the peak amplitude MediaRecorder has sampled since the previous call, or 0 when
	 * there is no recorder or the call throws, for example before start.
	 */
	public double getAmplitude() {
		if (mediaRecorder != null) {
			try {
				return (mediaRecorder.getMaxAmplitude());
			} catch (Exception exception) {
			}
		}
		return 0;
	}

	/**
	 * Shows minutes′seconds″ above 60 and seconds″ otherwise, truncating fractions: 125.7 gives
	 * 2′5″, and 45.3 gives 45″.
	 */
	public static String getRecordLength(float duration) {
		String length = "";

		if (duration > 60) {
			length = String.valueOf((int) (duration / 60)) + "′"
					+ String.valueOf((int) (duration % 60)) + "″";
		} else {
			length = String.valueOf((int) (duration % 60)) + "″";
		}

		return length;
	}

	/**
	 * 播放
	 * 
	 * @param source
	 * @param mMediaPlayerCallback
	 */
	public void play(String source, MediaPlayerCallback mMediaPlayerCallback) {
		// A missing file does nothing. While something plays, it is stopped first; the same source
		// then stays stopped, so a second tap acts as a toggle, and a different source starts in
		// its place.
		if (new File(source).exists()) {
			if (isPlaying) {
				stopPlayVoice();
				if (!playSource.equals(source)) {
					doPlay(source, mMediaPlayerCallback);
				}
			} else {
				doPlay(source, mMediaPlayerCallback);
			}
		}

	}

	/**
	 * 停止播放
	 */
	public void stopPlayVoice() {
		// The player is released and onStop is reported only if a player exists; isPlaying is
		// cleared in every case.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			if (mMediaPlayerCallback != null) {
				mMediaPlayerCallback.onStop();
			}
		}
		isPlaying = false;
	}

	/**
	 * 播放
	 * 
	 * @param source
	 */
	private void doPlay(String source,
			MediaPlayerCallback mMediaPlayerCallback) {
		// The callback is stored before playback so that stopPlayVoice can report onStop later.
		this.mMediaPlayerCallback = mMediaPlayerCallback;
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Output goes to the loudspeaker in normal mode, on the ring stream.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(true);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		try {
			mediaPlayer.setDataSource(source);
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer paramMediaPlayer) {
					AudioRecorder.this.mMediaPlayerCallback.onStop();
					stopPlayVoice();
				}
			});
			// isPlaying and playSource are set only after prepare succeeds. If setDataSource or
			// prepare throws, the error is logged and the state stays as it was before.
			isPlaying = true;
			playSource = source;
			mediaPlayer.start();
			mMediaPlayerCallback.onStart();
		} catch (Exception e) {
			Log.d("IM", e.toString());
		}
	}

}

/*
 * Records one buffer of microphone audio for each handled intent and hands it to SpectrumAnalyzer
 * for band-power analysis. onHandleIntent raises the thread priority, and initAudioRecord sizes
 * the sample buffer on the first intent only but builds a new AudioRecord every time. recordAudio
 * then starts it, reads once, checks the read result and always stops and releases the recorder.
 * The audioRecord field is shared by these steps and is set back to null after each release.
 */
package com.welrinex.android.sound;

import android.app.IntentService;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.welrinex.android.Logger;

/*
 * Records a short interval of audio and computes its band powers with an FFT
 */
public class SoundIntentService extends IntentService {
	
    private static final String tag = SoundIntentService.class.getName();
   	
	private AudioRecord audioRecord = null;
		
	private final int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
	private final int channelConfig = AudioFormat.CHANNEL_IN_MONO; 
	private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * ERROR_BAD_VALUE marks the buffer as not yet sized, so the sizing step runs once and later
	 * intents reuse buffer.
	 */
	private int bufferSize = AudioRecord.ERROR_BAD_VALUE;
	private short[] buffer = null;
	
	public SoundIntentService() {
		super("SoundIntentService");
	}
	
	private void initAudioRecord() {
		Logger.log(tag, "initAudioRecord()", Log.DEBUG);
		if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
			
			int minSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
			if (minSizeInBytes ==  AudioRecord.ERROR_BAD_VALUE) {
				Logger.log(tag, "Min buffer size:ERROR_BAD_VALUE; sample rate:"+sampleRate, Log.ERROR);
				// A failed minimum-size query counts as zero, so the loop below keeps sampleRate
				// as the size.
				minSizeInBytes = 0;
			} else if (minSizeInBytes < 0) {
				Logger.log(tag, "Min buffer size:"+minSizeInBytes+"; sample rate:"+sampleRate, Log.ERROR);
				minSizeInBytes = 0;
			}						
			// The size starts at sampleRate bytes and doubles until it reaches the minimum. For
			// example, 44100 with a minimum of 3528 stays 44100, which gives 22050 shorts, or half
			// a second of mono 16-bit audio.
			int desiredSize = sampleRate;
			while (desiredSize < minSizeInBytes) {
				desiredSize *= 2;
			}			
			bufferSize =  desiredSize/2; // short is 2 bytes
			buffer = new short[bufferSize]; // need a buffer for the raw PCM data samples
		}
		// The recorder's buffer holds the same bufferSize shorts, given in bytes.
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, channelConfig, audioFormat, bufferSize * 2);
	}

	/**
	 * @category HelperFunction
	 */
	private void recordAudio() {
		try {				
			if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				Logger.log(tag, "Started SOUND service", Log.DEBUG);				
				audioRecord.startRecording(); 
				// The timestamp is taken after this single blocking read returns, so it marks the
				// end of the capture.
				int samplesRead = audioRecord.read(buffer, 0, bufferSize); // size in shorts				
				long timestamp =  System.currentTimeMillis();
				
				if (samplesRead == 0) {
					Logger.log(tag, "0 bytes read", Log.ERROR);
				} else if (samplesRead == AudioRecord.ERROR_INVALID_OPERATION) {
					Logger.log(tag, "AudioRecord.ERROR_INVALID_OPERATION", Log.INFO);
				} else if (samplesRead == AudioRecord.ERROR_BAD_VALUE) {
					Logger.log(tag, "AudioRecord.ERROR_BAD_VALUE", Log.ERROR);
				} else if (samplesRead < 0) {
					Logger.log(tag, "Bytes read:"+samplesRead, Log.ERROR);
				} else if (sampleRate == 0 || bufferSize == 0 || buffer == null) {
					// if we read some data, but the audio configuration seems to be invalid
					// then don't analyze any bytes 
					Logger.log(tag, "Insufficient data", Log.ERROR);
				} else {
					// bufferSize becomes the analyzer's fftSize, which then transforms the largest
					// power of two not above it.
					SpectrumAnalyzer analyzer = new SpectrumAnalyzer(sampleRate, bufferSize, this);
					analyzer.processSamples(buffer, timestamp);
				}					 
			} else {
				Logger.log(tag, "Already recording", Log.ERROR);
			}
		} catch (Exception e) {
			Logger.log(tag, "Start recording: "+e.toString(), Log.ERROR);
		} finally {
			// This block runs on every path, including "Already recording" and exceptions, so the
			// recorder is released and the next intent creates a fresh one.
			try {
				if (audioRecord != null) {
					audioRecord.stop();
					audioRecord.release();
					audioRecord = null;
					Logger.log(tag, "Stopped SOUND service", Log.DEBUG);
				} else {
					Logger.log(tag, "Not recording", Log.ERROR);
				}	
			} catch (Exception e) {
				Logger.log(tag, "Stop recording: "+e.toString(), Log.ERROR);
			}			
		}
	}
			
	/*
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			initAudioRecord();			
			if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				recordAudio();
			} else if (audioRecord == null) {
				Logger.log(tag, "Null AudioRecord", Log.ERROR);
			} else { 
				Logger.log(tag, "Uninitialized AudioRecord", Log.ERROR);
				// recordAudio is skipped here, so an uninitialized recorder must be released on
				// this branch.
				audioRecord.release();
				audioRecord = null;
			}
		} catch (Exception e) {
			Logger.log(tag, "Configure recording: "+e.toString(), Log.ERROR);
		}
	}
}

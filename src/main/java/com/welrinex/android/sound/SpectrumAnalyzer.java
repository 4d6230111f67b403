package com.welrinex.android.sound;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.welrinex.android.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import unnamed.DatabaseGateway;
import unnamed.SensorSummary;

/*
 * Performs a spectral analysis of a block of audio samples and stores the band powers
 * together with the current audio routing state.
 */
class SpectrumAnalyzer { 
	
	private static final String tag = SpectrumAnalyzer.class.getName();	
	
	private final int sampleRate;
	private final int fftSize;
	private Context context;

	/**
	 * fftSize is the caller's buffer length; toComplex transforms the largest power of two not
	 * above it, and binFrequency spaces the bins by that.
	 */
	protected SpectrumAnalyzer(int sampleRate, int fftSize, Context context) {
		this.sampleRate = sampleRate;
		this.fftSize = fftSize;
		this.context = context;
	}
	

	/**
	 * For example, a sampleRate of 44100 and an fftSize of 22050 (16384 transformed) put bin 100
	 * at about 269 Hz.
	 */
	private double binFrequency(int k) {	
		return k * ((double)sampleRate/Integer.highestOneBit(fftSize));
	} 
		
	private void sendSpectrum(float[] pwr, long timestamp) {
		SensorSummary data = new SensorSummary();
		data.timestamp = timestamp; // timestamp already converted to ms since Jan 01 1970
		
        // Format timestamp
        Calendar cal = Calendar.getInstance();            
        cal.setTimeInMillis(data.timestamp); 
        data.label = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", Locale.US).format(cal.getTime());
		
		// The three values are band sums in dB from toDecibels.
		data.meanX = pwr[0]; // low frequencies (up to 200 Hz)
		data.meanY = pwr[1]; // all frequencies
		data.meanZ = pwr[2]; // high frequencies (2000 Hz and above)				
		data.lowCount = 0;
		data.midCount = 0;
		data.highCount = 0;
		data.peakCount = 0;
		  
    	AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	if (am != null) {
    		int mode = am.getMode();
        	// The count fields are reused as 0/1 flags for call mode, A2DP, wired headset and
        	// music playback.
        	data.lowCount = (mode == AudioManager.MODE_IN_CALL) ? 1 : 0;
        	data.midCount = am.isBluetoothA2dpOn() ? 1 : 0;	
        	data.highCount = am.isWiredHeadsetOn() ? 1 : 0;
        	data.peakCount = am.isMusicActive() ? 1 : 0;
		}				
						   
		DatabaseGateway.storeSound("YOUR_APP_KEY", data);
	}	
		
	/**
	 * @category HelperFunction
	*/
    private float[] fft(final float[] data) { 

        // n counts interleaved real/imaginary floats, and its pair count must be a power of two.
        // The array is transformed in place, and j and m are 1-based indices.
        final int n = data.length;

        int mmax = 2;
        final int half = n / 2;
        int m;
        int j = 1;

        // bit-reversal reordering
        for (int i = 1; i < n; i += 2) {

            if (i < j) {
                float swapReal = data[i - 1];
                float swapImag = data[i];
                data[i - 1] = data[j - 1];
                data[i] = data[j];
                data[j - 1] = swapReal;
                data[j] = swapImag;
            }

            m = half;
            while (m >= 2 && j > m) {
                j -= m;
                m >>= 1;
            }

            j += m;
        }

        while (n > mmax) {

            final int istep = mmax << 1;

            // wpr = cos(theta) - 1 and wpi = sin(theta) let the twiddle factor advance by a
            // rotation recurrence without calling sin or cos in the inner loop.
            final double theta = -(2.0 * Math.PI / mmax);
            final double sinHalfTheta = Math.sin(0.5 * theta);
            final double wpr = -2.0 * sinHalfTheta * sinHalfTheta;
            final double wpi = Math.sin(theta);
            float wr = 1.0f;
            float wi = 0.0f;

            for (m = 1; m < mmax; m += 2) {

                for (int j2 = m; j2 <= n; j2 += istep) {

                    final int iIndex = j2 + mmax;

                    final float realPartTemp = wr * data[iIndex - 1] - wi * data[iIndex];
                    final float imagPartTemp = wr * data[iIndex] + wi * data[iIndex - 1];

                    data[iIndex - 1] = data[j2 - 1] - realPartTemp;
                    data[iIndex] = data[j2] - imagPartTemp;
                    data[j2 - 1] += realPartTemp;
                    data[j2] += imagPartTemp;

                }

                final double wrOld = wr;
                wr = (float)(wr * wpr - wi * wpi + wr);
                wi = (float)(wrOld * wpi + wi * wpr + wi);
            }

            mmax = istep;

        }

        return data;

    }

    /**
	 * @category HelperFunction
     * Converts the real data array containing audio samples
     * into a complex data array where the real values are the audio data
     * and the imaginary values are zero.
     * @param data The real audio data.
     * @return A complex array with real values the audio data samples and
     * imaginary values zero.
     */
    private float[] toComplex(final short data[]) {

        int size = data.length;
        
        /*
         * Check if size is a power of 2. If not, reduce it to a smaller power of 2.
         */
        if ((size & -size) != size) {
            Logger.log(tag, "FFT size is not power of 2!", Log.DEBUG);
            
            if (size > 0) {
                // Rounds down to the largest power of two not above size. For example, 22050
                // smears to 32767, becomes 32768, and halves to 16384.
                size--;
            } else {
                size = 0;
            }
            size--;
            size |= size >> 1;
            size |= size >> 2;
            size |= size >> 4;
            size |= size >> 8;
            size |= size >> 16;
            size++;
            size = size >> 1;
            if ((size & -size) != size) {
            	Logger.log(tag, "FFT size not power of 2", Log.ERROR);
            }
        }

        // Samples beyond the reduced size are dropped.
        final float[] result = new float[size * 2];
        for (int i = 0; i < size; i++) {
            result[i * 2] = data[i];
            result[i * 2 + 1] = 0;
        }

        return result;
    }

    /**
	 * @category HelperFunction
     * Calculates the magnitudes of the complex inputs.
     * @param input A complex input.
     * @return The magnitude as a real float array.
     */
    private float[] magnitudes(final float[] input) {
    	
        // Only the first half of the bins, the non-negative frequencies, is kept. For example,
        // 16384 samples make 32768 floats and 8192 magnitudes.
        final int size = input.length / 4;
        final float[] magnitudes = new float[size];

        for (int i = 0; i < input.length / 2; i += 2) {
            magnitudes[i / 2] = (float) Math.sqrt(Math.abs(input[i] * input[i]
                    + input[i + 1] * input[i + 1]));
        }

        return magnitudes;
    }
    
    /**
     * @category HelperFunction
     */
    private float[] bandPowers(final float[] magnitudes) {
    	// Sums raw magnitudes, not squares. Bin 0 is the sum up to 200 Hz, bin 1 is the total, and
    	// bin 2 is the sum from 2000 Hz up.
    	int i = 0;
    	float p1 = 0; // band power sum
    	float pn = 0; // total power sum
    	float[] bins = new float[3];    	
    	for (; binFrequency(i) <= 200; ++i) {
    		p1 += magnitudes[i];
    		pn += magnitudes[i];
    	}
    	bins[0] = p1;
    	for (; binFrequency(i) < 2000; ++i) {
    		pn += magnitudes[i];
    	}     	
    	p1 = 0;
    	for (; i < magnitudes.length; ++i) {
    		p1 += magnitudes[i];
    		pn += magnitudes[i];    		
    	}
    	bins[1] = pn;
    	bins[2] = p1;   	   	
    	return bins;
    }
    
    /**
     * @category HelperFunction
     */
    private float[] toDecibels(final float[] magnitudes) {
    	// A zero is left at 0 because log10(0) is negative infinity. Other values become dB
    	// relative to a 32768 full scale.
    	for (int i = 0; i < magnitudes.length; ++i) {
    		if (magnitudes[i] == 0) {
    		} else {
    			magnitudes[i] = (float)(20 * Math.log10(Math.abs(magnitudes[i]) / 32768.0f));
    		}
    	}
    	return magnitudes;
    }

    /**
     * Computes the band powers of the samples and stores them with the given timestamp.
     */
    protected void processSamples(short[] samples, long timestamp) {
    	Logger.log(tag, "powerSpectralDensity()", Log.DEBUG);
    	// fft overwrites the array from toComplex in place.
    	sendSpectrum(toDecibels(bandPowers(magnitudes(fft(toComplex(samples))))), timestamp);
    }
}

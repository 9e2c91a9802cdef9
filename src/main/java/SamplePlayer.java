/*
 * Runs a thread that pulls 16-bit signed little-endian stereo PCM at 44100 Hz from a
 * SampleProvider and writes it to an audio output line. The byte buffer is sized once, from
 * bufferSize(), in the constructor. Playback ends when the provider returns -1 or stopPlayer is
 * called.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class SamplePlayer extends Thread
{
	public static final int SAMPLE_RATE = 44100;
	public static final int CHANNELS = 2;
		
    public interface SampleProvider
    {
    	public int getSamples(byte[] data);
    	public int bufferSize();
    }
	
	private AudioFormat      format;
	private DataLine.Info    info;
	private SourceDataLine   auline;
	/**
	 * Volatile so that a stopPlayer call from another thread is seen by the loop.
	 */
	private volatile boolean done;
	
	public SamplePlayer(SampleProvider provider)  { 
		sampleData = new byte[provider.bufferSize()];
		format = new AudioFormat(SAMPLE_RATE, 16, CHANNELS, true,false);
		info = new DataLine.Info(SourceDataLine.class, format);
		this.provider = provider;
		done = false;
		active = true;
	}

	public void run()
	{
	      int count = 0;

	        try {   // Open the audio output line

	            auline = (SourceDataLine) AudioSystem.getLine(info);
	            auline.open(format);
	            auline.start(); 
	            while(count != -1 && !done)
	            {
	            	count = provider.getSamples(sampleData);
	            	// A count of zero writes nothing. The blocking write paces generation to
	            	// playback.
	            	if(count > 0) auline.write(sampleData,0,count);
	            }
	        }
	        catch (Exception e) {e.printStackTrace();assert(false);}
	        finally
	        {
	            if (auline != null)
	            {
	                // drain lets the queued audio finish before the line closes.
	                auline.drain();                   
	                auline.close();
	            }
	        }
	        // Reached after both a normal end and a caught exception.
	        active = false;
	        done = true;
	}
	
	public void stopPlayer() { done = true; }

	public boolean active = false; 
	
	private byte[] sampleData = null;
	private SampleProvider provider;

} // end of class SamplePlayer

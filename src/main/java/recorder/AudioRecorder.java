/*
 * Records mono 8-bit signed PCM from the system's default capture line into one preallocated byte
 * array and exposes the bytes and their count to callers. startRecording opens and starts a
 * TargetDataLine, wraps it in an AudioInputStream and launches a worker thread that fills m_buffer
 * with a single blocking read. stopRecording stops and closes the line, then joins the worker so
 * m_written holds the captured count. A status string tracks state and is printed on each change.
 */
package recorder;

import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class AudioRecorder
{

	private static int debug_index = 0;
	private TargetDataLine		m_line;
	private AudioFileFormat.Type	m_targetType;
	private AudioInputStream	m_audioInputStream;
	private byte[] m_buffer;
	private int	m_written;
	/**
	 * Each frame is one byte at 44100 frames per second, so the 5242880-byte buffer holds about
	 * 118.9 seconds of audio.
	 */
	private AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100, 8, 1, 1, 44100, false);
	private AudioRecorderThread recorderThread;
	private String status;
	private final static int BUFFER_LENGTH = 5242880;

	public AudioRecorder()
	{
		m_targetType = AudioFileFormat.Type.WAVE;
		setStatus("ready");
		try
		{
			m_buffer = new byte[BUFFER_LENGTH];
		}
		catch (java.lang.OutOfMemoryError e)
		{
			// Falling back to a one-byte array keeps m_buffer non-null, so recording still runs
			// but captures at most one byte.
			e.printStackTrace();
			setStatus("out_of_memory");
			m_buffer = new byte[1];
		}
	}
	
	public String getStatus()
	{
		return status;
	}
	
	public String setStatus(final String newStatus)
	{
		System.out.println("AudioRecorder is now \"" + newStatus + "\"");
		status = newStatus;
		return newStatus;
	}
	
	public byte[] getBuffer()
	{
		return m_buffer;
	}
	
	/**
	 * Returns the stored byte widened to int, so negative samples stay negative.
	 */
	public int setBufferAt(int index, byte value)
	{
		m_buffer[index] = value;
		return value;
	}
	
	public int getBufferSize()
	{
		return m_written;
	}

	public AudioFormat getAudioFormat()
	{
		return audioFormat;
	}

	public void setBufferSize(int size)
	{
		this.m_written = size;
	}
	
	public boolean startRecording()
	{
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat);
		m_line = null;
		try
		{
			
			m_line = (TargetDataLine) AudioSystem.getLine(info);
			m_line.open(audioFormat);
			setStatus("ready");
		}
		catch (LineUnavailableException e)
		{
			e.printStackTrace();
			setStatus("line_unavailable");
			return false;
		}
		m_audioInputStream = new AudioInputStream(m_line);

		// The worker uses m_written as its read offset, so it must be zero before the thread
		// starts.
		m_written = 0;
		try
		{
			m_line.start();
			recorderThread = new AudioRecorderThread();
			recorderThread.start();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public void stopRecording()
	{
		try
		{
			// Stopping and closing the line lets the worker's blocking read return early.
			m_line.stop();
			m_line.close();
			// The count of bytes read is stored before the recording is used.
			recorderThread.join();
			m_audioInputStream.close();
			m_line = null;
			m_audioInputStream = null;
		}
		catch (IOException | InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs once per recording and sets status from its own thread.
	 */
	class AudioRecorderThread extends Thread
	{
		public void run()
		{
			try
			{
				setStatus("recording");
				// blocks until the buffer is full or the line is stopped
				m_written = m_audioInputStream.read(m_buffer, m_written, m_buffer.length);
				setStatus("ready");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}

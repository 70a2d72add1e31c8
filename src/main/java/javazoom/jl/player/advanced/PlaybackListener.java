package javazoom.jl.player.advanced;

/**
 * <code>PlaybackListener</code> class is used as an 
 * callback for notification on playing an MPEG audio stream.
 *
 * @see AdvancedPlayer
 */

public interface PlaybackListener
{
	/** 
	* Called after starting playing an MPEG audio stream.
	*/
	void playbackStarted(PlaybackEvent evt);

	/** 
	* Called after finished playing an MPEG audio stream.
	*/
	void playbackFinished(PlaybackEvent evt);
}

/*
 * Plays one sound at a time from a set of named, lazily created media players. soundNames,
 * mimeTypes and players are parallel arrays indexed by sound number and must be filled in by the
 * owner, which also sets initialized; play, stop and release do nothing until it is set. A sound
 * that is still playing blocks requests for the same or a higher index, so lower indices take
 * priority.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener
{
	public boolean initialized;
	public String[] soundNames;
	public String[] mimeTypes;
	public Player[] players;
  /**
   * One bit per sound index that was started looping; a bit is cleared when stop halts that
   * player.
   */
  private long loopMask;
  /**
   * Index of the last sound started, or -1 before any play and after release.
   */
  private int currentIndex = -1;
	public boolean enabled = true;
	public int volume = 60;

	public final void setEnabled(boolean flag)
  {
    this.enabled = flag;
  }

	public final void play(int index, boolean loop)
  {
	if(initialized == false || enabled == false)
		return;
	  
    try
    {
      // Priority rule: while the current sound plays, a request for the same or a higher index is
      // dropped. For example, with sound 3 playing, play(5, ...) returns at once, while play(1,
      // ...) stops sound 3 and starts sound 1.
      if(this.currentIndex != -1 && index >= this.currentIndex)
      {
        if(this.isPlaying())
        {
          return;
        }
      }

      this.stop();

      if(this.players[index] == null)
      {
		if(this.initialized)
        {
          if(index >= 0 && index <= this.soundNames.length)
          {
            try
            {
			if(this.initialized)
	          {
	            if(index >= 0 && index <= this.soundNames.length)
	            {
	              try
	              {
	            	  this.stop();
	              
	            	  if(this.players[index] != null)
		              {
		                this.players[index].close();
		                this.players[index] = null;
		              }
		            }
		            catch(Exception exception)
		            {
		            }
	              }
	          }
	            
              InputStream stream = null;
              String s = this.soundNames[index];

              if(!s.startsWith("/"))
              {
                s = "/" + s;
              }

              // The player is built on first use. The sound's bytes come from ResourceStore with a
              // leading slash added, and realize and prefetch are each waited out by yielding
              // until the player reports the matching state. Load errors are appended to
              // GameEngine.version.
              stream = new ByteArrayInputStream(ResourceStore.readDecodedBytes(s));
              this.players[index] = Manager.createPlayer(stream, this.mimeTypes[index]);
              this.players[index].realize();

              while(this.players[index].getState() != Player.REALIZED)
            	  Thread.yield();
              
              this.players[index].prefetch();
              while(this.players[index].getState() != Player.PREFETCHED) 
            	  Thread.yield();
              stream.close();
            }
            catch(Exception e)
            {
              GameEngine.version += "e=" + e.toString();
            }
          }
        }
      }

      // If the player could not be built, players[index] is still null here, and the outer catch
      // ends the call without changing currentIndex.
      VolumeControl volumeControl = (VolumeControl)((Controllable)this.players[index]).getControl("VolumeControl");
      volumeControl.setLevel(60);
                System.out.println("=====================================" +
                        "soundLevel=" + this.volume);
      
      if(loop)
      {
        this.loopMask |= 1 << index;
        this.players[index].setLoopCount(255);
      }
      
      // Rewinds so a reused player starts from the beginning, then yields until it has left
      // PREFETCHED or its media time has moved past 0.
      this.players[index].setMediaTime(0L);
      this.players[index].start();
      
      while (this.players[index].getState() == Player.PREFETCHED && this.players[index].getMediaTime() == 0L)
    	  Thread.yield();
      
      this.currentIndex = index;
    }
    catch(Exception exception)
    {
    }
  }

  /**
   * Halts every player that is STARTED, not only the current one; like play, it returns early when
   * sound is disabled.
   */
  public final void stop()
  {
	if(initialized == false || enabled == false)
		return;
	  
    try
    {
      for(int i = 0; i < this.players.length; i++)
      {
        if(this.players[i] != null && this.players[i].getState() == Player.STARTED)
        {
          this.players[i].stop();
          this.loopMask &= ~(1 << i);
        }
      }
    }
    catch(Exception exception)
    {
    }
  }

	/**
	 * Closes and forgets every player so each is rebuilt on its next play, and resets currentIndex
	 * so no request is blocked by the priority rule.
	 */
	public final void release()
  {
	  if(initialized == false)
		  return;
	  
    try
    {
      this.stop();
      for(int i = 0; i < this.players.length; i++)
      {
        if(this.players[i] != null)
        {
          this.players[i].close();
          this.players[i] = null;
        }
      }
      this.currentIndex = -1;
    }
    catch(Exception exception)
    {
    }
  }

	/**
	 * True only when a current sound exists and its player is built and in the STARTED state.
	 */
	public final boolean isPlaying()
  {
    if(this.currentIndex != -1 && this.players[this.currentIndex] != null)
    {
      this.players[this.currentIndex].getState();
      if(this.players[this.currentIndex].getState() == Player.STARTED)
      {
        return true;
      }
    }
    return false;
  }

  /* (non-Javadoc)
	 * @see javax.microedition.media.PlayerListener#playerUpdate(javax.microedition.media.Player, java.lang.String, java.lang.Object)
	 */
	public final void playerUpdate(Player player, String event, Object eventData)
  {
	  
  }
}

package util.animation;

import javax.microedition.lcdui.Graphics;

public class Animator
{  
  public static int NONE = -1;
  public AnimationSet frames;
  public int frame; 
  public int frameIndex;
  public int result;
  private long startTime;
  public boolean finished = true;
  public Animator( AnimationSet data )
  { 
    frames = data;
    startTime = NONE;
  }
  public int draw( Graphics g, int frameIdx, long timeMs,  int x, int y, boolean loop )
  { 
    if ( frameIdx != -1 )
    {
      return drawFrame( g, frameIdx, timeMs, x, y, 0 ,loop );
    }
    else
    {
      return -1; 
    }
  }
  public int drawFrame( Graphics g, int frameIdx, long timeMs, int x, int y, int flag , boolean loop )
  { 
    // The start time is latched on the first draw after construction or reset, so elapsed time
    // counts from that draw rather than from a shared clock.
    if ( startTime == NONE ) startTime =  timeMs;
    frame = frameIdx;
    frameIndex = frames.frameValueAt(frame, timeMs - startTime ,loop);
    // The frame's own flip is XORed with the caller's flag, so a flip set in both cancels out. A
    // type 5 set has no flags.
    int flip = frames.entryFlags == null ? 0 : frames.remapFlip( frames.entryFlags[frame]);
    result = frames.drawFrame( g, frame, timeMs - startTime,  x, y, flag ^ flip ,loop  );
    // With loop on, a -1 result resets the timer so the next draw starts the sequence again
    // from its own timestamp.
    if ( result == -1 && loop ) reset();
    return result;
  }
  
  public void reset()
  {
    startTime = NONE;
    finished = true;
  }
}

/*
 * Tracks one quest: its targets, the progress per target and the rewards. It moves from state 1 to
 * QUEST_NEED_FINISH once progressTarget has filled every target. label shows the title followed by
 * the text for the state.
 */
package util.script;

import game.item.Item;

public class Quest extends ScriptNode
{

  public byte state = 0;
  public byte type = 0;
  public int id2 = 0;
  public int targetCount = 0;
  public String title = "";
  public String description ="";
  public int[] targetIds;
  public int[] targetNeeds;
  public int[] progress;
  public int minLevel = 0;
  public Item[] rewardItems;
  public int rewardExp = 0;
  public int rewardMoney = 0;
  public String label ;

  public Quest()
  {
    refreshLabel();
  } 
  public void setState( byte state )
  {
    this.state = state;
    refreshLabel();
  }
  public void refreshLabel()
  {
    // The label is rebuilt only here and in setState. Assigning title afterwards leaves it stale
    // until the next setState.
    label = title + "(" + ( state == 1 ? "未完成" : ( state == 2 ? "未提交" : "" ) ) + ")";
  }
  /**
   * progress starts at zero, with one slot per count. ids must not be longer than counts, since
   * progressTarget indexes all three arrays by the positions in ids.
   */
  public void setTargets( int[] ids, int[] counts )
  {
    targetIds = ids;
    targetNeeds = counts;
    progress = new int[ counts.length ];
  }
  /**
   * Acts only in state 1. Each slot whose id matches targetIdx gains 1, capped at its need. E.g.
   * ids [7] and needs [3] reach 3 after three calls with 7, and the state turns to
   * QUEST_NEED_FINISH. In other states the call is ignored.
   */
  public void progressTarget( int targetIdx, int done )
  {
    if ( state == 1 )
    {
      boolean allComplete = true;
      for ( int i = 0; i < targetIds.length; i++ )
      {
        if ( targetIds[ i ] == targetIdx && ( progress[  i] < targetNeeds[ i ]  ) ) progress[ i ] += 1;
        if ( progress[  i] < targetNeeds[ i ]  ) allComplete = false;
      }
      if ( allComplete ) setState( (byte)ScriptEngine.QUEST_NEED_FINISH );
    }
    
  }
}

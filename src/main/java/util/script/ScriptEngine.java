/*
 * Loads the script resource once into static tables, then runs one script at a time over them.
 * startScript looks up a script's node list, advance selects node scriptIndex and its lines, and
 * execute acts on the line at lineIndex. Some line kinds finish in place and call execute again
 * for the next line. Others stop and wait for resume or answerChoice, and a task check jumps to
 * another node. Run state lives in scriptIndex, lineIndex, currentNodes and currentLines, and -1
 * in scriptIndex means idle; the static tagTable and applyTag give RichText its tag ids and
 * colors.
 */
package util.script;

import game.GameFonts;
import game.GameScene;
import game.actor.QuestNpc;
import game.item.Item;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import util.GameDrawer;
import util.KeyState;
import util.TileMap;

public class ScriptEngine implements GameFonts
{

  /**
   * Line kinds 0 to 11. Each is the type byte read for a line from the resource, and execute
   * dispatches on it.
   */
  public static final int LINE_TASK_CHECK = 0x0;
  public static final int LINE_DIALOG = LINE_TASK_CHECK + 1;
  public static final int LINE_CHOICE = LINE_DIALOG + 1;
  public static final int LINE_TELEPORT = LINE_CHOICE + 1;
  public static final int LINE_MALL = LINE_TELEPORT + 1;
  public static final int LINE_ANIMATION = LINE_MALL + 1;
  public static final int LINE_END = LINE_ANIMATION + 1;
  public static final int LINE_VIDEO = LINE_END + 1;
  public static final int LINE_ITEM = LINE_VIDEO + 1;
  public static final int LINE_QUEST = LINE_ITEM + 1;
  public static final int LINE_ACTION = LINE_QUEST + 1;
  public static final int LINE_QUEST_REMOVE = LINE_ACTION + 1;
  /**
   * Quest states beyond 1, the state in which Quest.progressTarget counts: 2 once every target is
   * met, 3 after a task check hands the quest in.
   */
  public static final int QUEST_NEED_FINISH = 2;
  public static final int QUEST_COMPLETE = 3;
  public static final String[] TAGS =
    {
    "head=", "c=", "f=", "e=", "/c", "/f", "/e", "url", "/url"
  };
  /**
   * Shared by every RichText. A slot's index is the tag id stored in charStyles, and internTag
   * fills the slots in order.
   */
  public static String[] tagTable = new String[ 100 ];
  public static Hashtable dialogs;
  public static Hashtable scriptsById;
  public static Hashtable quests;
  /**
   * Holds -1 while no script runs. startScript does nothing unless it is -1.
   */
  public int scriptIndex = -1;
  public int lineIndex = 0;
  public ScriptNode[] currentNodes;
  public ScriptNode[] currentLines;
  /**
   * A script id for resumePending to restart. endScript resets it to -1.
   */
  public int pendingScript = -1;
  /**
   * The dialog id from the last LINE_DIALOG. execute stops on that line, and this class never
   * clears the value.
   */
  public int pendingDialog = -1;
  public static int tagCount = 0;
  public String currentText = null;
  public Choice[] currentChoices = null;
  public int choiceIndex = 0;
  public static int highlightedLink = 0;
  public QuestNpc actorControl;
  public GameScene game;
  /**
   * The one color saved by the last c= or url tag, which /c and /url restore. A nested tag
   * overwrites it.
   */
  public static int lastColor = 0;
  private KeyState keyState;
  public int taskCount;
  public String[] loadedNames;

  public ScriptEngine( GameScene game )
  {
    this.game = game;
    this.keyState = this.game.host.input;
  }

  /**
   * Linear search: the first null slot takes the tag, and an equal string returns its existing
   * slot. E.g. on an empty table "c=a" gets 0, "/c" gets 1, and "c=a" again gets 0.
   */
  public static int internTag( String tag )
  {
    int id;
    for ( id = 0; id < tagTable.length; id++ )
    {
      if ( tagTable[ id ] == null )
      {
        tagTable[ id ] = new String( tag );
        break;
      }
      if ( tagTable[ id ].equals( tag ) ) break;
    }
    return id;
  }

  /**
   * Ignores ids below 0, which untagged characters carry. Kinds are tested by prefix in this
   * order, so closing tags like "/url3", which do not start with "url", reach the last branch.
   * param must be a Graphics for every kind but head=.
   */
  public void applyTag( int tagId, Object param )
  {
    if ( tagId < 0 ) return;
    String tag = tagTable[ tagId ];
    if ( tag.startsWith( "c=" ) )
    {
      lastColor = ( (Graphics)param ).getColor();
      // The color is parsed from the tag text after its first four characters.
      int color = GameDrawer.parseHex( tag.substring( 4, tag.length() ) );
      ( (Graphics)param ).setColor( color );
    }
    else if ( tag.startsWith( "/c" ) )
    {
      ( (Graphics)param ).setColor( lastColor );
    }
    else if ( tag.startsWith( "head=" ) )
    {
      // Sets the scene request from the number after the prefix, e.g. "head=3" sets 3. This branch
      // does not use the Graphics.
      game.pendingScene = Integer.parseInt( tag.substring( 5 ) );
    }
    else if ( tag.startsWith( "url" ) )
    {
      // Link tags end in the number findTagCode appended, e.g. "url2" gives 2.
      int index = Integer.parseInt( tag.substring( 3 ) );
      lastColor = ( (Graphics)param ).getColor();
      // The link whose number equals the static highlightedLink is drawn green (0x00FF00).
      // The others are drawn red (0xFF0000).
      if ( index == highlightedLink )
      {
        ( (Graphics)param ).setColor( 65280 );
      }
      else
      {
        ( (Graphics)param ).setColor( 16711680 );
      }
    }
    else if ( tag.startsWith( "/url" ) )
    {
      ( (Graphics)param ).setColor( lastColor );
    }
  }

  /**
   * Runs once: after loadedNames is set, a later call returns at once, even if an earlier read
   * failed part way. Sections are read in a fixed order: names, dialogs, scripts, skipped items,
   * quests. A change to one record layout shifts every later read. Any exception stops loading,
   * keeps what was stored so far, and is only logged.
   */
  public void loadScripts()
  {
    try
    {
      if ( loadedNames != null ) return;

      byte[] bytes = GameDrawer.readResourceBytes( "script.js" );
      DataInputStream stream = GameDrawer.toDataInputStream( bytes );

      byte count = stream.readByte();
      GameDrawer.printDebug( "NPC count :" + count, 0 );
      loadedNames = new String[ count ];
      for ( int i = 0; i < count; i++ )
      {
        loadedNames[ i ] = stream.readUTF();
      }
      GameDrawer.printDebug( "----------开始载入对话", 0 );
      dialogs = new Hashtable();

      count = stream.readByte();
      GameDrawer.printDebug( "对话数量: " + count, 0 );

      // Each dialog is an id byte and an option count byte, then an x short, a y short and a UTF
      // string per option.
      for ( int i = 0; i < count; i++ )
      {
        DialogLine line = new DialogLine( stream.readByte() );

        byte optionCount = stream.readByte();
        line.options = new DialogLine[ optionCount ];

        for ( byte option = 0; option < optionCount; option++ )
        {
          short x = stream.readShort();

          short y = stream.readShort();

          String stringRead = stream.readUTF();

          RichText richText = new RichText( stringRead, game );
          // Wraps each option's rich text to 228 pixels in the small system font.
          RichText[] wrapped = game.host.gfx.wrapTextArray( richText, Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ), 228, 0, game );

          line.options[ option ] = new DialogLine( x, y, wrapped );
        }
        // Keys are decimal strings of the id, as in every table here.
        dialogs.put( "" + line.id, line );
      }

      GameDrawer.printDebug( "----------开始载入脚本", 0 );
      scriptsById = new Hashtable();

      short scriptCount = stream.readShort();
      GameDrawer.printDebug( "脚本的数量为:" + scriptCount, 0 );

      for ( int i = 0; i < scriptCount; i++ )
      {
        short id = stream.readShort();

        // A script is a kind 0 node whose subNodes are the nodes scriptIndex moves among.
        ScriptNode node = new ScriptNode( id, (byte)0 );

        short nodeCount = stream.readShort();

        node.subNodes = new ScriptNode[ nodeCount ];
        for ( int sub = 0; sub < nodeCount; sub++ )
        {
          // Each sub node's children are the lines execute steps through.
          ScriptNode dialogNode = new ScriptNode( stream.readShort(), (byte)1 );

          dialogNode.name = stream.readUTF();

          byte optionCount = stream.readByte();
          dialogNode.children = new ScriptNode[ optionCount ];

          for ( int j = 0; j < optionCount; j++ )
          {
            byte t = stream.readByte();

            short param = stream.readShort();

            ScriptNode msg = new ScriptNode( 0, t );
            msg.param = param;
            // LINE_ACTION adds a sub type byte and LINE_TELEPORT adds two coordinate shorts. Every
            // other kind has only its type byte and param.
            if ( t == LINE_ACTION )
            {
              msg.subType = stream.readByte();
              // sub type 4 carries a target position
              if ( msg.subType == 4 )
              {
                msg.argA = stream.readShort();
                msg.argB = stream.readShort();
              }
            }
            if ( t == LINE_TELEPORT )
            {
              msg.argA = stream.readShort();
              msg.argB = stream.readShort();
            }
            dialogNode.children[ j ] = msg;
          }
          byte choiceCount = stream.readByte();
          // A positive count makes this a choice node with a flag, prompt text and labelled
          // answers. Otherwise key stays an empty string and flagged stays false.
          if ( choiceCount > 0 )
          {
            // The key has the form "scriptId-nodeId", e.g. "12-3". advance looks it up in the
            // player's answeredChoices table.
            dialogNode.key = ( id + "-" + dialogNode.id );

            dialogNode.flagged = stream.readBoolean();

            dialogNode.text = stream.readUTF();

            dialogNode.choices = new Choice[ choiceCount ];

            for ( int k = 0; k < choiceCount; k++ )
            {
              String label = stream.readUTF();
              byte flag = stream.readByte();

              dialogNode.choices[ k ] = new Choice( label, flag );
            }

          }

          node.subNodes[ sub ] = dialogNode;
        }
        addScript( node );
      }

      GameDrawer.printDebug( "----------开始载入物品", 0 );

      short itemCount = stream.readShort();
      GameDrawer.printDebug( "物品数量 ： " + itemCount, 0 );

      // item records are read and skipped
      for ( int i = 0; i < itemCount; i++ )
      {
        // Each record is a short, a type byte, two bytes, an int, six shorts (each followed by
        // another short when the type is 3) and two strings, the first of which is printed.
        stream.readShort();

        byte t = stream.readByte();

        stream.readByte();
        stream.readByte();
        stream.readInt();

        for ( int k = 0; k < 6; k++ )
        {
          stream.readShort();
          if ( t == 3 )
          {
            stream.readShort();
          }
        }

        String name = stream.readUTF();
        System.out.println( name );

        stream.readUTF();
      }
      GameDrawer.printDebug( "----------开始载入任务", 0 );
      short questCount = stream.readShort();
      // taskCount keeps the quest count from the file, even when a later read fails.
      taskCount = questCount;
      GameDrawer.printDebug( "任务的数量为:" + questCount, 0 );
      // Each quest has exactly one target id and one need. Reward item bytes are skipped, so
      // rewardItems has the right length but only null entries.
      for ( int i = 0; i < questCount; i++ )
      {
        Quest quest = new Quest();
        quest.id = stream.readShort();
        quest.type = stream.readByte();
        quest.title = stream.readUTF();

        quest.description = stream.readUTF();

        quest.minLevel = stream.readByte();
        short targetId = stream.readShort();
        short targetNeed = stream.readShort();
        quest.setTargets( new int[]
                  {
                    targetId
                  }, new int[]
                  {
                    targetNeed
                  } );

        quest.rewardExp = stream.readShort();
        quest.rewardMoney = stream.readShort();

        byte itemRewardCount = stream.readByte();
        quest.rewardItems = new Item[ itemRewardCount ];

        for ( int j = 0; j < itemRewardCount; j++ )
        {
          stream.readShort();
          stream.readByte();
        }
        addQuest( quest );
      }
      stream.close();
    }
    catch ( Exception e )
    {
      e.printStackTrace();
      GameDrawer.printDebug( "载入脚本出错:" + e.toString(), 0 );
    }
  }

  /**
   * Returns the node list of the script with that id, or null when the id is unknown.
   */
  public ScriptNode[] scriptsFor( int id )
  {
    if ( scriptsById.containsKey( id + "" ) )
      return ( (ScriptNode)scriptsById.get( id + "" ) ).subNodes;
    return null;
  }

  public void addScript( ScriptNode node )
  {
    try
    {
      if ( scriptsById == null ) scriptsById = new Hashtable();
      scriptsById.put( node.id + "", node );
    }
    catch ( Exception e )
    {
      GameDrawer.printDebug( "load script error:" + e.toString(), 1 );
    }
  }

  public void addQuest( Quest quest )
  {
    try
    {
      if ( quests == null ) quests = new Hashtable();
      quests.put( quest.id + "", quest );
    }
    catch ( Exception e )
    {
      GameDrawer.printDebug( "add item config error" + e.toString(), 1 );
    }
  }

  /**
   * Returns null for an unknown id, and also before any quest was added, since the exception from
   * the null table is caught.
   */
  public Quest questById( int id )
  {
    try
    {
      return (Quest)quests.get( id + "" );
    }
    catch ( Exception e )
    {
    }
    return null;
  }

  /**
   * An unknown id returns to idle at once and clears any pending request.
   */
  public void startScript( int id )
  {
    if ( scriptIndex == -1 )
    {
      scriptIndex = 0;
      currentNodes = scriptsFor( id );
      if ( currentNodes == null )
      {
        pendingScript = ( scriptIndex = -1 );
      }
      else
      {
        advance();
      }
    }
  }

  public void advance()
  {
    lineIndex = 0;
    currentLines = currentNodes[ scriptIndex ].children;
    if ( ( currentNodes[ scriptIndex ].key != null ) && ( currentNodes[ scriptIndex ].flagged ) && ( game.player.answeredChoices.containsKey( currentNodes[ scriptIndex ].key ) ) )
    {
      for ( int i = 0; i < currentLines.length; i++ )
      {
        if ( currentLines[ i ].kind == LINE_CHOICE )
        {
          lineIndex = ( i + 1 );
          break;
        }
      }
    }
    execute();
  }

  /**
   * Past the last line, the script ends. Task check, video 0 and 1, quest, action and quest remove
   * finish in place and continue by recursion. Dialog, choice, shop, prompt, item and other video
   * params stop here until resume or answerChoice, and teleport and end finish the script.
   */
  public void execute()
  {
    if ( lineIndex >= currentLines.length )
    {
      endScript();
    }
    else
      switch ( currentLines[ lineIndex ].kind )
      {
        case LINE_TASK_CHECK:
          // The quest's state for this line's param, which also serves as the jump distance below.
          int status = game.player.questStatus( currentLines[ lineIndex ].param );
          try
          {
            // Completing a quest marks it done, shows two rising lines of text and credits rewardExp
            // and rewardMoney. An exception here is ignored, and the jump still happens.
            if ( status == QUEST_NEED_FINISH )
            {
              Quest quest = game.player.quests[ game.player.questSlot( currentLines[ lineIndex ].param ) ];
              quest.setState( (byte)QUEST_COMPLETE );
              // Both lines rise from the camera's center x, 65 and 50 pixels above the player's
              // pixel y, bottom-centered (anchor 33), lasting 10 ticks as shadow text (style -2).
              game.jumpText.add("完成任务：", game.camera.centerX, ( game.player.posY >>  8) - 65, 33,  65280, 402948, false, 10, game, -2);
              game.jumpText.add(quest.title, game.camera.centerX, ( game.player.posY >>  8) - 50, 33,  65280, 402948, false, 10, game, -2);
              game.player.changeProperty( 10, quest.rewardExp, true );
              game.player.changeProperty( 14, quest.rewardMoney, true );
            }
          }
          catch ( Exception e )
          {
          }
          // The status becomes a jump. From node 0, status 0 goes to node 1 and status 2 goes to
          // node 3. A status of -1 lets actorControl choose the node.
          scriptIndex += 1 + status;
          // If actorControl returns -1, the script stops here without endScript, so pendingScript
          // is left as it was.
          if ( ( status == -1 ) && ( actorControl != null ) ) scriptIndex = actorControl.getTaskState( currentLines[ lineIndex ].param );

          if ( scriptIndex != -1 ) advance();
          break;
        case LINE_DIALOG:
          // Execution stops on this line, and only resume moves past it.
          pendingDialog = currentLines[ lineIndex ].param;
          break;
        case LINE_CHOICE:
          // Loads the node's prompt and answers and resets the selection. answerChoice continues
          // from here.
          choiceIndex = 0;
          currentText = currentNodes[ scriptIndex ].text;
          currentChoices = currentNodes[ scriptIndex ].choices;
          break;
        case LINE_TELEPORT:
          // Asks the scene to leave for the scene in param. The target is converted from pixels to
          // the 8-bit fixed point that positions use.
          game.exiting = true;
          game.targetX = currentLines[ lineIndex ].argA << 8;
          game.targetY = currentLines[ lineIndex ].argB << 8;
          game.nextScene = currentLines[ lineIndex ].param;
          endScript();
          break;
        case LINE_MALL:
          // Switches the host and pause menu states, then waits for resume.
          game.host.setState( 13 );
          game.host.pauseMenu.setState( 6 );
          break;
        case LINE_END:
          endScript();
          break;
        case LINE_VIDEO:
          switch ( currentLines[ lineIndex ].param )
          {
            case 0:
              // Stops the player and clears all rising text before going on.
              game.player.walking = ( false );
              game.player.setAnim( 0 );
              game.player.stopMotion();
              game.jumpText.clear();

              lineIndex += 1;
              execute();
              break;
            case 1:
              game.player.walking = ( false );
              game.player.setAnim( 0 );
              // Copies property 1 into 0 and property 3 into 2, and sets slotsSwapped, before
              // going on.
              game.player.setProperty( 0, game.player.getProperty( 1 ) );
              game.player.setProperty( 2, game.player.getProperty( 3 ) );
              game.player.slotsSwapped = ( true );
              lineIndex += 1;
              execute();
          }

          break;
        case LINE_ITEM:
          break;
        case LINE_ANIMATION:
          int w = 120;
          int h = 80;
          // Opens a 120 by 80 box centered in a 240 by 320 area, at 60, 120, and waits.
          game.host.dialog.open( "是否存档", ( 240 - w ) / 2, ( 320 - h ) / 2, w, h, 1, 2 );
          break;
        case LINE_QUEST:
          // questById gives null for an unknown id, and that null is passed to acceptQuest.
          game.player.acceptQuest( questById( currentLines[ lineIndex ].param ) );
          lineIndex += 1;
          execute();
          break;
        case LINE_ACTION:
          executeNode( currentLines[ lineIndex ] );
          break;
        case LINE_QUEST_REMOVE:
          game.player.removeQuest( currentLines[ lineIndex ].param );
          lineIndex += 1;
          execute();
          break;
        default:
          endScript();
          break;
      }
  }

  /**
   * Runs a LINE_ACTION by sub type, then always goes on to the next line. Sub type 4 places the
   * player at argA, argB pixels, stored as fixed point, and moves the view so the player sits 120
   * right of and 160 below its corner. Sub type 1 calls TileMap.setOrigin, and other sub types do
   * nothing. The arguments come from the current line, which is node when execute makes the call.
   */
  public void executeNode( ScriptNode node )
  {
    switch ( node.subType )
    {
      case 4:
        game.player.posX = currentLines[ lineIndex ].argA << 8;
        game.player.posY = currentLines[ lineIndex ].argB << 8;
        game.tileMap.updateView( ( game.player.posX >> 8 ) - 120, ( game.player.posY >> 8 ) - 160, true );
        break;
      case 1:
        TileMap.setOrigin( true, 0, 0, 0, 0 );
    }

    lineIndex += 1;
    execute();
  }

  /** Moves a script that waited on a shop, a prompt or a choice on to its next line. */
  public void resume()
  {
    lineIndex += 1;
    execute();
  }

  /** Flag 0 ends the script; any other flag goes on, and a flagged node keeps its answer. */
  public void answerChoice()
  {
    // The choice list is cleared first, so it is gone on either branch. A flagged node stores the
    // chosen label under its key, which advance checks the next time the node runs.
    Choice choice = currentChoices[ choiceIndex ];
    currentChoices = null;
    if ( choice.flag == 0 )
    {
      endScript();
      return;
    }
    if ( currentNodes[ scriptIndex ].flagged ) game.player.answeredChoices.put( currentNodes[ scriptIndex ].key, choice.label );
    resume();
  }

  public void endScript()
  {
    // Also drops any pending restart and actorControl, so a later task check with status -1 cannot
    // use an old actorControl.
    GameDrawer.printDebug( "script end", 0 );
    pendingScript = ( scriptIndex = -1 );
    actorControl = null;
  }

  public boolean resumePending()
  {
    if ( pendingScript == -1 ) return false;
    // Forces the idle state so that startScript is not ignored, then starts from the first node
    // once: the request is used up.
    scriptIndex = -1;

    startScript( pendingScript );
    pendingScript = -1;
    return true;
  }
}

/*
 * Splits a string with bracketed markup into plain text plus, for each character, the id of the
 * tag in force, so drawing can switch color or link style within a line. The constructor strips
 * recognized tags, interning them through ScriptEngine.internTag into the shared tagTable, and
 * collects link texts into tagNames. draw then paints one character at a time and calls the
 * engine's applyTag wherever the tag id changes. Characters before any tag carry -1, which
 * applyTag ignores.
 */
package util.script;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.GameFonts;
import game.GameScene;

public class RichText implements GameFonts
{

  GameScene game;
  public String text = "";
  public int[] charStyles;
  public int index = 0;
  public String[] tagNames;
  int tagCounter;

  public RichText( String s, GameScene scene )
  {
    this( s, 0, scene );
  }

  public RichText( String raw, int origin, GameScene scene )
  {
    int currentTag = -1;
    int linkStart = -1;
    int written = 0;
    // tags has one slot per raw character, which is enough because text never grows beyond raw.
    // Only the first text.length() slots are copied into charStyles at the end.
    int[] tags = new int[ raw.length() ];
    Vector tagList = new Vector();
    tagCounter = 0;
    game = scene;
    int pos = 0;
    text = "";
    while ( pos < raw.length() )
    {
      // Each pass looks for the next '[' and ']' from pos. When either is missing, the rest is
      // plain text and parsing stops.
      int open = raw.indexOf( "[", pos );
      int close = raw.indexOf( "]", pos );
      if ( open == -1 || close == -1 )
      {
        text = text + raw.substring( pos, raw.length() );

        for ( int i = 0; i < raw.length() - pos; i++ )
        {
          // isSeparator is false for every id, so this test always writes currentTag.
          if ( ( !isSeparator( currentTag ) || ( isSeparator( currentTag ) && i == 0 ) ) )
          {
            tags[ written ] = currentTag;
          }
          else
          {
            tags[ written ] = -1;
          }
          written++;
        }
        break;
      }

      int code;
      // code is an index into tagTable, not into TAGS.
      if ( ( code = findTagCode( raw.substring( open + 1, close ) ) ) != -1 )
      {
        text = text + raw.substring( pos, open );

        for ( int i = 0; i < open - pos; i++ )
        {
          if ( ( !isSeparator( currentTag ) || ( isSeparator( currentTag ) && i == 0 ) ) )
          {
            tags[ written ] = currentTag;
          }
          else
          {
            tags[ written ] = -1;
          }
          written++;
        }
        // A table id of 7 marks where link text starts. A later table id of 8, while id 7 is in
        // force, closes it, and the raw text between them is kept as a link name.
        if ( code == 7 )
        {
          linkStart = ( close + 1 );
        }
        if ( ( code == 8 ) && ( currentTag == 7 ) )
        {
          tagList.addElement( raw.substring( linkStart, open ) );
        }
        currentTag = code;
        pos = close + 1;
      }
      else
      {
        // Not a tag: the '[' stays in the text, and the search goes on after it.
        text = text + raw.substring( pos, open + 1 );
        for ( int i = pos; i <= open; i++ )
        {
          tags[ written++ ] = currentTag;
        }
        pos = open + 1;
      }
    }
    if ( tagList.size() > 0 )
    {
      tagNames = new String[ tagList.size() ];
      for ( int i = 0; i < tagList.size(); i++ )
      {
        tagNames[ i ] = ( (String)tagList.elementAt( i ) );
      }
    }
    charStyles = new int[ text.length() ];
    System.arraycopy( tags, 0, charStyles, 0, text.length() );
    tagCounter = 0;
    index = origin;
  }

  public static boolean isSeparator( int tagId )
  {
    return false;
  }

  /**
   * Matching is by containment in TAGS order, so the first entry found anywhere in the bracket
   * text wins; e.g. a bracket reading "c=..." matches "c=". For entry 7, "url", which also matches
   * "/url", this object's counter is appended before interning. With the counter at 2, "url"
   * becomes "url2", so each link gets its own table entry, whose number applyTag compares with
   * highlightedLink.
   */
  public int findTagCode( String tag )
  {
    for ( int i = 0; i < ScriptEngine.TAGS.length; i++ )
    {
      if ( tag.indexOf( ScriptEngine.TAGS[ i ] ) != -1 )
      {
        if ( i == 7 )
        {
          tag = tag + tagCounter;
          tagCounter += 1;
        }
        return ScriptEngine.internTag( tag );
      }
    }
    return -1;
  }

  public int length()
  {
    return text.length();
  }

  /**
   * start is the offset of s within text, since charStyles is indexed by i + start. Anchors 0 and
   * 20 start at x. Anchors 17 and 18 start at x minus half the width of s in the current font,
   * plus 5; e.g. width 40 at x 120 starts at 105. Every character is drawn with the same anchor,
   * and x advances by the character's small-font width.
   */
  public void draw( Graphics g, String s, int start, int x, int y, int anchor )
  {
    int currentY = y;
    int currentX;
    switch ( anchor )
    {
      case 0:
      case 20:
        currentX = x;
        break;
      case 17:
      case 18:
        currentX = x - g.getFont().stringWidth( s ) / 2 + 5;
        break;
      default:
        currentX = x;
    }
    for ( int i = 0; i < s.length(); i++ )
    {
      // The first character always applies its tag, later ones only on a change, so a color set by
      // c= holds across the run.
      if ( i == 0 )
      {
        game.scriptRunner.applyTag( charStyles[ ( i + start ) ], g );
      }
      else if ( charStyles[ ( i + start ) ] != charStyles[ ( i + start - 1 ) ] )
      {
        game.scriptRunner.applyTag( charStyles[ ( i + start ) ], g );
      }
      drawText( g, s.substring( i, i + 1 ), currentX, currentY, anchor );
      currentX += GameFonts.smallFont.stringWidth( s.substring( i, i + 1 ) );
    }
  }

  public void drawAll( Graphics g, int x, int y, int anchor )
  {
    draw( g, text, 0, x, y, anchor );
  }

  public void drawRange( Graphics g, int start, int end, int x, int y, int anchor )
  {
    draw( g, text.substring( start, end ), start, x, y, anchor );
  }

  public void drawText( Graphics g, String s, int x, int y, int anchor )
  {
    g.drawString( s, x, y, anchor );
  }
}

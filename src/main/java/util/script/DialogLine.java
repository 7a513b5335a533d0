/*
 * A dialog record keyed by id, whose options are positioned blocks of wrapped rich text built by
 * loadScripts.
 */
package util.script;

public class DialogLine
{

  public short id = 0;
  public int speaker = -1;
  public int x = 0;
  public int y = 0;
  public RichText[] lines;
  public DialogLine[] options;

  public DialogLine( int x, int y, RichText[] wrapped )
  {
    // speaker takes the x value too.
    this.x = speaker = x;
    this.y = y;
    lines = wrapped;
  }

  public DialogLine( short id )
  {
    this.id = id;
  }
}

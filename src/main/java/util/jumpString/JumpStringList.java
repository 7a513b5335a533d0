/*
 * Keeps the live popups in insertion order. Popups that share a column are staggered so they
 * appear one after another. update ticks each popup once per call and removes the expired ones,
 * and clear drops them all at once.
 */
package util.jumpString;

import game.GameScene;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class JumpStringList
{
  Vector items = new Vector(10);
  
  public JumpStringList()
  {
    
  }

  
  public void add( String text, int x, int y, int anchor, int color, int shadowColor, boolean fixedPosition, int lifetime, GameScene scene, int style )
  {
    JumpString jump = new JumpString( text, x, y, anchor, color, shadowColor, fixedPosition, lifetime, scene, style );
    JumpString prev = null;
    
    if ( items.size() > 0 ) prev = (JumpString)items.elementAt( items.size() - 1);
    
    // A text within 10 pixels of the previous one's x waits 5 ticks beyond that one's remaining
    // pause, e.g. 5 then 10. Otherwise 5 + -5 gives 0 and it shows at once. A previous text
    // already past its pause shortens the wait, down to 0 at that text's floor of -5.
    jump.pauseTimer = 5 + ( ( ( prev != null ) && ( Math.abs( prev.x - x ) < 10 ) ) ? prev.pauseTimer : -5 ); 
    
    items.addElement( jump );
  }
  
  public void update()
  {
    // Walks backwards so that removing an element never shifts one still to be visited.
    for ( int i = items.size() - 1; i >= 0; --i )
    {
      JumpString jump = (JumpString)items.elementAt( i );
      jump.tick();
      
      if ( jump.isExpired() ) items.removeElementAt( i );
    }
  }
  
  
  public void paint(Graphics g) {
    // An exception while painting is swallowed, and the rest of the list is skipped for this call.
    try {
      for (int i = 0; i < items.size(); i++) {
        JumpString jump = (JumpString) items.elementAt(i);
        jump.paint(g);
      }
    } catch (Exception e) {}
  }

  
  public void clear()
  {
    items.removeAllElements();
  }
  
  
}

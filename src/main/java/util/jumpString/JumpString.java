/*
 * Floating text for a single popup. After its pause runs out, it rises 3 pixels per tick and
 * disappears once it has aged lifetime ticks. JumpStringList sets the pause and calls tick and
 * paint. paint offsets the text by the camera scroll unless fixedPosition pins it to the screen.
 */
package util.jumpString;

import game.GameScene;

import javax.microedition.lcdui.Graphics;

import util.GameDrawer;

public class JumpString
{
  String text;
  int x;
  int y;
  int anchor;
  int age;
  int lifetime;
  /**
   * Counts down by one per tick and stops at -5. Aging and rising begin on the tick it reaches 0,
   * so a pause of 5 keeps the text hidden until the fifth tick.
   */
  int pauseTimer;
  boolean fixedPosition;
  int color;
  int shadowColor;
  GameScene game;
  int style;

  
  public JumpString( String text, int x, int y, int anchor, 
          int color, int shadowColor, boolean fixedPosition, int lifetime, GameScene game, int style)
  {
    this.text = text;
    this.x = x;
    this.y = y;
    this.anchor = anchor;
    this.color = color;
    this.shadowColor = shadowColor;
    this.fixedPosition = fixedPosition;
    this.lifetime = lifetime;
    this.game = game;
    
    this.style = style;
  }
  
  public void tick()
  {
    if (isExpired()) return ;
    
    if ( pauseTimer > -5)
    {
      pauseTimer--;
    }
    
    if ( pauseTimer <= 0 )
    {
      age++;
      y -= 3;
    }
    
  }

  
  public void paint( Graphics g )
  {
    if ( isExpired() || isPaused() ) return ;
    
    g.setColor(color);
    // A style of 0 or more draws with the number drawer at anchor 17 (HCENTER|TOP) and ignores the
    // anchor field. A negative style draws shadow text with the stored anchor, and -2 passes true
    // as its last flag.
    if (style >= 0) game.helper.drawNumber(g, text, x - (fixedPosition ? 0 : game.camera.scrollX), y - (fixedPosition ? 0 : game.camera.scrollY), style, 17);
    else GameDrawer.drawShadowText( g, text, x - (fixedPosition ? 0 : game.camera.scrollX), y - (fixedPosition ? 0 : game.camera.scrollY), anchor, color, shadowColor, style == -2);
    
  }
  
  
  public boolean isExpired()
  {
    return ( age >= lifetime );
  }
  
  
  public boolean isPaused()
  {
    return ( pauseTimer > 0 );
  }
  
}

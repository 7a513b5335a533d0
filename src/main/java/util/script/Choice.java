/*
 * One answer of a script choice: the label that is shown and stored, and the flag answerChoice
 * reads, where 0 ends the script.
 */
package util.script;

public class Choice
{

  public String label = "";
  public byte flag = 0;

  public Choice( String label, byte flag )
  {
    this.label = label;
    this.flag = flag;
  }
}

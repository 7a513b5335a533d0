/*
 * One record type serves all three levels of a loaded script. The script itself uses subNodes.
 * Each node within it uses children, plus choices, text, key and flagged when it asks a question.
 * Each line uses kind, param, subType, argA and argB.
 */
package util.script;

public class ScriptNode
{

  public int id = 0;
  /**
   * Defaults to LINE_TASK_CHECK, the kind loadScripts also gives a script's top node.
   */
  public byte kind = ScriptEngine.LINE_TASK_CHECK;
  public int param = 0;
  public ScriptNode[] children;
  public ScriptNode[] subNodes;
  public Choice[] choices;
  public String text = "";
  public boolean flagged = false;
  /**
   * Empty until loadScripts gives the node choices. advance and answerChoice use it as the key
   * into the player's answered choices.
   */
  public String key = "";
  public byte tag = 0;
  public String name = "";
  public byte typeCode = 0;
  public byte subType = 0;
  public short argA = 0;
  public short argB = 0;

  /**
   * Six entries. commandNames has twelve, one per line kind from LINE_TASK_CHECK to
   * LINE_QUEST_REMOVE.
   */
  public static final String[] activatorNames =
    {
    "激活触发器", "锁屏", "NPC跟随角色", "取消NPc跟随", "更换位置", "随机事件"
  };
  public static final String[] commandNames =
    {
    "检查任务", "对话", "选择", "切换场景", "进入商店", "放动画", "结束", "播放Trailer", "得到物品", "接到任务", "执行特殊操作", "去除任务"
  };

  public ScriptNode()
  {
  }

  public ScriptNode( int id, byte type )
  {
    this.id = id;
    this.kind = type;
  }
}

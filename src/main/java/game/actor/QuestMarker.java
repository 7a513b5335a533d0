/*
 * A map exit tied to a quest. It stays inert until the quest with taskId has a nonzero state, then
 * switches to animation 1 and draws the destination map name 70 pixels above itself. While in
 * action 1, an overlapping player is flagged as near the marker. Pressing the action key mask
 * while the player is in state 0 plays animation 2 and sets the scene to exit into destStage.
 */
package game.actor;

import game.GameText;
import game.MainCanvas;
import javax.microedition.lcdui.Graphics;
import util.script.Quest;

public class QuestMarker extends Actor
{
	int destStage;
	int mapNameIndex;
	int taskId;
	boolean taskActive;
	
	public QuestMarker(int type, MainCanvas c) 
	{
		super(type, c);
		floating = true;
	}
	
	public void loadState()
	{
		destStage = initData[0];
		mapNameIndex = initData[1];
		taskId = initData[2];//get the task id
		setAnim(0);
	}
	
	public void update()
	{
		stateTime++;
		Hero player = scene.player;
		if (!taskActive)//没有任务
		{
			// Quests are looked up by the decimal string of taskId.
			Quest task = (Quest) scene.scriptRunner.quests.get(taskId+"");
			if (task == null)//脚本没有关联task
				helper.printDebug("trans actor relate null task ,taskid = "+taskId, 0);
			if (task != null && task.state != 0)
			{
				taskActive = true;
				setAnim(1);
			}
			// The tick on which the marker activates does nothing else.
			return;
		}			
		switch (action)
		{
		case 1:
			player.getHitBox(0, scene.rect, true);
			copyBox(scene.boxBuf, true);
			if (helper.rectsIntersect(scene.rect, scene.boxBuf))
			{
				player.nearQuestMarker = true;
				if ((scene.keyInput.isPressed(0x4000 | 0x80))&&player.state==0)
				{
					setAnim(2);
					anim.finished = false;
					scene.nextScene = destStage;
					scene.exiting = true;
				}
			}
			break;
		default:
		}
	}
	
	public void paint(Graphics g, int x, int y)
	{
		super.paint(g,x,y);
		if (taskActive)
			helper.drawShadowText(g, GameText.mapNames[mapNameIndex], x, y-70, Graphics.BOTTOM|Graphics.HCENTER, 0x00ff00,0x034406, true);
	}
}

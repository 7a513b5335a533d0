/*
 * An NPC that hands out and takes back quests. At load it collects the quests named by the kind-0
 * nodes of its scripts. Each tick, a player overlapping it outside a cutscene can trigger it with
 * the action key, or automatically when autoTrigger is set. Triggering queues taskId as the
 * pending script and gives this NPC actor control; auto-trigger NPCs then remove themselves.
 * refreshTasks picks the bubble (0 offer, 1 in progress, 2 ready to submit), and paint draws it
 * bobbing.
 */
package game.actor;

import game.GameFonts;
import game.GameScene;
import game.MainCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import util.script.Quest;
import util.script.ScriptNode;

public class QuestNpc extends Actor implements GameFonts
{
	public boolean isDone=false;
	public final byte idleState=0;
	public final byte activeState=1;
	public GameScene world;
	
	public int bubbleState;
	/**
	 * -1 is used as the bubbleState value meaning no bubble.
	 */
	public static int noTaskId=-1;
	public int currentTask, submitIndex;
	Image receiveImage, submitImage;
	
	public Quest[] tasks;
	
	public int waitTime=3000,idleTime=2000;
	
	public int taskId=-1;
	public boolean autoTrigger;
	
	public QuestNpc(int type, MainCanvas c) 
	{
		super(type, c);
		world = c.world;
		bubbleState=noTaskId;
		isDone=false;
	}
	
	public void loadState()
	{
		taskId=initData[0];
		autoTrigger=(initData[1]==1);//1 = auto trigger
		// With a negative taskId, tasks stays null and bubbleState stays noTaskId, so refreshTasks
		// is never called.
		if (taskId < 0)
			return;
		
		Vector questIds=new Vector();
		ScriptNode[] scriptlist=scene.scriptRunner.scriptsFor(taskId);
		for (int t=0;t<scriptlist.length;t++)
		{
			ScriptNode[] actionlist = scriptlist[t].children;
			for (int z=0;z<actionlist.length;z++)
			{
				if (actionlist[z].kind == 0)//find task
				{
					// Each kind-0 node's param is taken as a quest id; repeated ids are kept.
					questIds.addElement(new Integer(actionlist[z].param));
				}
			}
		}
		if (questIds.size() > 0)//get multiple task
		{
			helper.printDebug("npc "+this.actorName+"have task:" , 0);
			this.tasks = new Quest[questIds.size()];
			for (int i=0;i<questIds.size();i++)
			{
				// Quests are looked up by string id, so an id with no quest leaves a null entry.
				this.tasks[i] = (Quest)scene.scriptRunner.quests.get(questIds.elementAt(i)+"");
				helper.printDebug(questIds.elementAt(i)+"" , 0);
			}
			// Setting bubbleState to 0 enables refreshTasks on the next check.
			this.bubbleState=0;
		}
	}
	
	public void update()
	{
		stateTime++;
		checkInteraction();
	}
	
	public void checkInteraction()
	{
		beforeUpdate();
		if (isDone)
			return;
		
		// At the start of each check, a pending script equal to this NPC's taskId is cleared, so
		// it stays pending only until this NPC's next update.
		if (world.scriptRunner.pendingScript!=-1)
		{
			if (world.scriptRunner.pendingScript == taskId)
				world.scriptRunner.pendingScript = -1;
		}
		
		world.player.getHitBox(0, world.rect, true);
		copyBox(world.boxBuf, true);
		// detect if player collide is in quest
		if ((helper.rectsIntersect(world.rect, world.boxBuf) || helper.rectContains(world.boxBuf, world.player.posX >> 8, world.player.posY >> 8)) && //based on player bottom position
				!scene.player.inCutscene && taskId!=-1)
		{
			if (scene.keyInput.isPressed(0x4000 | 0x80) || autoTrigger)
			{
				// A script that is already pending is not replaced, but actor control still passes
				// to this NPC.
				if (world.scriptRunner.pendingScript == -1)
				{
					world.scriptRunner.pendingScript = taskId;
				}
				world.scriptRunner.actorControl = this;
				if (autoTrigger)
				{
					kill();//auto trigger 触发后立即消失
					return;
				}
			}
		}
		// refreshTasks first resets bubbleState, so once a refresh finds nothing to show, later
		// checks skip it.
		if (bubbleState!=noTaskId)
			refreshTasks();
	}
	
	public void beforeUpdate()
	{
	}
	
	public void refreshTasks()
	{
		bubbleState=noTaskId;
		if (tasks==null)//check null
			return;
		// check quest left to take
		for (int i=0;i<tasks.length;i++)
		{
			// Offers the first quest still in state 0 whose minLevel does not exceed the
			// player's property 4.
			if (tasks[i].state == 0 && tasks[i].minLevel<=world.player.getProperty(4))
			{
				currentTask=i;
				bubbleState=0;
				break;
			}
		}
		// update task with player's task list
		for (int i=0;i<world.player.questCount;i++)
		{
			// Quests in state 3 on the player's list are ignored.
			if (world.player.quests[i].state==3)
			{
				continue;
			}
			for (int j=0;j<tasks.length;j++)
			{
				if (world.player.quests[i].id==tasks[j].id)//match one task
				{
					// The player's state is copied into the matching quest. A state-2 match shows
					// the submit bubble and stops at once. Any other match shows the in-progress
					// bubble, which replaces an offer found above.
					tasks[j].setState(world.player.quests[i].state);
					if (tasks[j].state==2)
					{
						submitIndex=j;
						bubbleState=2;
						return;
					}
					bubbleState=1;
				}
			}
		}
	}
	
	public int getTaskState(int taskId)
	{
		for (int j=0;j<tasks.length;j++)
		{
			if (tasks[j].id==taskId)
				return tasks[j].state;
		}
		// Returns -1 when no quest of this NPC has the id.
		return -1;
	}
	
	int bubbleFrame;
	
	public void paint(Graphics g, int x, int y)
	{
		super.paint(g, x, y);
		if (bubbleState==0)//waiting for new quest
		{
			if (receiveImage == null)
			{
				// Each bubble image is loaded on first use and then reused.
				receiveImage = helper.loadImage("imgReceive.png");
			}
			// bubbleFrame advances on even stateTime and cycles 0 to 3, bobbing the icon by up to
			// 3 pixels.
			g.drawImage(receiveImage, x, y-60+bubbleFrame, Graphics.HCENTER|Graphics.BOTTOM);
			if (stateTime % 2 == 0)
			{
				bubbleFrame++;
				if (bubbleFrame > 3)
					bubbleFrame = 0;
			}
		}
		else if (bubbleState==2)//can submit finish quest
		{
			if (submitImage == null)
				submitImage = helper.loadImage("imgSubmit.png");
			g.drawImage(submitImage, x, y-60+bubbleFrame, Graphics.HCENTER|Graphics.BOTTOM);
			if (stateTime % 2 == 0)
			{
				bubbleFrame++;
				if (bubbleFrame > 3)
					bubbleFrame = 0;
			}
		}
	}
}

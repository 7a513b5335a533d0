package game;

public interface GameText {
	String[] pauseMenuItems = { "继续游戏", "游戏统计资料", "音效设置", "帮助", "返回主菜单" };
	String[] soundToggleItems = TextConstants.soundToggleItems;
	String[] itemActionItems = { "返回", "附魔", "卸下", "装备", "丢弃" };
	String[] useItemActions = { "使用", "丢弃", "返回" };
	String[] mapNames = { "小镇", "森林", "矿洞", "城堡" };
	// Indexed by property id: 0 hp, 1 max hp, 2 mp, 3 max mp, 4 level, 5 physical attack, 6 magic
	// attack, 7 defence, 8 critical chance.
	String[] statLabels = { "生命", "生命上限", "魔法", "魔法上限", "等级", "物理攻击", "魔法攻击", "防御", "暴击" };
	// Animation set (.ajo) of each class id in the level files; 1 is the hero.
	String[] classNames = { "door", "lisha", "boss", "noia", "actor", "bird", "monster", "value",
			"platform", "bird", "xiaogou", "item", "spring", "spawner", "monster", "bird", "ball",
			"monster", "bird", "actor", "flyer", "boss2", "actor", "trigger", "actor", "spawner2",
			"npc", "npc", "npc", "switch", "npc", "marker", "actor" };
	String[] characterNames = { "薇薇", "达库拉", "黛西", "戈登" };
}

package game;

public interface MenuConstants {
	// mainMenu animation of each title row, in the order of startMenuItems.
	int[] startMenuAnimIds = { 0, 1, 2, 3, 4, 5 };
}

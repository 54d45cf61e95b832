package unnamed;

/**
 * Animation ids of the enemy sheets, one entry per sheet in the order of
 * GameScreen.enemyImagePaths. Every enemy sheet also has 4, the hurt animation.
 */
public interface ItemLayout {
	int[] idleAnims = {0, 0, 0, 0, 0, 0, 0, 0, 0};
	int[] moveAnims = {1, 1, 1, 1, 1, 1, 1, 1, 1};
	int[] attackAnims = {2, 2, 2, 2, 2, 2, 2, 2, 2};
	int[] deathAnims = {3, 3, 3, 3, 3, 3, 3, 3, 3};
}

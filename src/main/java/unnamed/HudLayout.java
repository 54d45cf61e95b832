package unnamed;

/**
 * Where the HUD and the loading bar are drawn, as {x, y}.
 */
public interface HudLayout {
	/** The digit of the lives left. */
	int[] livesPos = {84, 300};
	/** The first heart; the others follow 20 px apart. */
	int[] heartsPos = {8, 300};
	/** The units of the sun stone counter; the moon and star counters are 44 and 92 px further. */
	int[] scorePos = {128, 300};
	/** The top left corner of the loading bar, 136 px wide when full. */
	int[] barPos = {(Config.screenWidth - 136) / 2, Config.centerY + 40};
}

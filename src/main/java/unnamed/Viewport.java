package unnamed;

/**
 * How far from the hero actors stay active, and how far below the map they fall before they are
 * gone.
 */
public interface Viewport {
	/** Actors further than this (plus 32) from the hero horizontally are left alone. */
	int detectRange = Config.screenWidth;
	/** The hero is lost half of this below the map's bottom edge, other actors a quarter. */
	int viewMargin = 64;
}

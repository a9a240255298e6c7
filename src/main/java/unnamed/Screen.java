/*
 * Base class for a screen widget hosted by a MainCanvas. It keeps its id in the inherited flags
 * field and reaches shared objects through the host's getters. It builds layout rectangles
 * relative to the host area and counts paints in tickCount. Subclasses override the empty event
 * hooks they need.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public abstract class Screen extends Widget {
	public long tickCount = 0L;
	
	public Screen(int id) {
		flags = id;
	}
	
	/**
	 * Casts the inherited area to MainCanvas; every getter below goes through this cast, so a host
	 * of any other type throws ClassCastException.
	 */
	public final MainCanvas getHost() {
		return (MainCanvas)area;
	}
	
	public final Hashtable getSettings() {
		return getHost().getCache();
	}
	
	/**
	 * Centres the box both ways in the host area; for example, a 240x320 area and a 120x130 box
	 * give x = (240-120)/2 = 60 and y = (320-130)/2 = 95.
	 */
	public final Rect createCenteredBox(int newWidth, int newHeight) {
		return new Rect(
				(area.getWidth() - newWidth) / 2, 
				(area.getHeight() - newHeight) / 2,
				newWidth, 
				newHeight);
	}
	
	/**
	 * Centres horizontally only and keeps the given y.
	 */
	public final Rect createBoxAt(int newY, int newWidth, int newHeight) {
		return new Rect(
				(area.getWidth() - newWidth) / 2, 
				newY,
				newWidth, 
				newHeight
		);
	}
	
	/**
	 * Reads the array by its length: 2 values are width and height, centred both ways; 3 are y,
	 * width and height, centred horizontally; 4 are x, y, width and height, used as given; null or
	 * any other length returns null.
	 */
	public final Rect createBoxFromArray(int[] dimensions) {
		if(dimensions != null) {
			if(dimensions.length == 2) {
				return createCenteredBox(dimensions[0], dimensions[1]);
			}
			
			if(dimensions.length == 3) {
				return createBoxAt(dimensions[0], dimensions[1], dimensions[2]);
			}
			
			if(dimensions.length == 4) {
				return new Rect(dimensions[0], dimensions[1], dimensions[2], dimensions[3]);
			}
		}
		
		return null;
	}
	
	public void paint(Graphics graphics) {
		// Counts one tick per paint before the inherited widget painting runs.
		this.tickCount++;
		if(this.tickCount > 0x7FFFFFFFFFFFFFFFL) {
			this.tickCount = 0L;
		}
		super.paint(graphics);
	}
	
	public final GameMap getBoard() {
		return getHost().getSession();
	}
	
	public final SocketClient getNetwork() {
		return getHost().getConnection();
	}
	
	public final RmsStore getRoster() {
		return getHost().getDatabase();
	}
	
	public final SceneCache getDatabase() {
		return getHost().getRecordStore();
	}
	
	public final TileData getChat() {
		return getHost().getStateStore();
	}
	
	public final Point getProfile() {
		return getHost().getEventBus();
	}
	
	public final HeroSprite getPreferences() {
		return getHost().getStage();
	}
	
	/**
	 * Empty hooks; a subclass overrides only the ones it handles.
	 */
	public void onEvent(PropertyTable message) {}
	
	public void reset() {}
	
	public void handle(Message message) {}
	
	public void onPacket(Label label) {}
	
	public void onKey(int key) {}
	
	public void onKeyRelease(int key) {}
}

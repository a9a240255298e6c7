/*
 * Mutable integer point; copyFrom and moveTo both end in setPosition, which writes both
 * coordinates.
 */
package unnamed;

public final class Point2 {
	public int x, y;
	
	public Point2() { 
		this(0, 0);
	}
	public Point2(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	public final void copyFrom(Point2 p) {
		this.moveTo(p.x, p.y);
	}
	
	public final void moveTo(int x, int y) {
		this.setPosition(x, y);
	}
	
	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Points compare by coordinates; for any other type the check falls back to Object.equals,
	 * which compares identity, so such an object never equals a Point2.
	 */
	public final boolean equals(Object obj) {
		if(obj instanceof Point2) {
			final Point2 p = (Point2)obj;
			if(this.x == p.x && this.y == p.y) {
				return true;
			}
			return false;
		}
		return super.equals(obj);
	}
}

/*
 * Chooses where highlight focus moves from the current item in a direction, and which item comes
 * first. searchNext keeps the items on the requested side of the current rect. It then passes them
 * through getItemMinDistance, which prefers items overlapping the current one across the direction
 * of travel, then the smaller gap, and breaks gaps within 1 unit by edge alignment.
 * getFirstHighlight takes the item nearest the unit rect at the origin. Every comparison reads
 * getRect, so all rects must share one coordinate space; the list is held by reference.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class HighlightNavigator {

	private List<HighlightItem> mHighlightItems;
	
	public HighlightNavigator(List<HighlightItem> items) {
		mHighlightItems = items;
	}
	
	/**
	 * Several flags may be set at once and an item qualifies if it passes any of them; vertical
	 * rules apply when top or bottom is set. Returns null when nothing qualifies.
	 */
	public PageDisplayActiveRegion searchNext(PageDisplayActiveRegion item, boolean isLeft, boolean isRight, boolean isTop, boolean isBottom) {
		List<PageDisplayActiveRegion> items = filterData(item, isLeft, isRight, isTop, isBottom);
		PageDisplayActiveRegion foundedItem = null;
		for (PageDisplayActiveRegion region : items) {
			foundedItem = getItemMinDistance(foundedItem, region, item, isTop || isBottom);
		}

		return foundedItem;
	}
	
	public PageDisplayActiveRegion getFirstHighlight() {
		PageDisplayActiveRegion foundedItem = null;
		// The first item is always taken and later ones replace it only when strictly closer, so
		// ties keep list order.
		double distanceFounded = 0;
		if (mHighlightItems != null && !mHighlightItems.isEmpty()) {
			for (PageDisplayActiveRegion a : mHighlightItems) {
				double distance = getDistance(a.getRect(), new RectF(0, 0, 1, 1));

				if (foundedItem != null && !(distanceFounded > distance)) {
					continue;
				} else {
					foundedItem = a;
					distanceFounded = distance;
				}
			}
		}
		return foundedItem;
	}
	
	private List<PageDisplayActiveRegion> filterData(PageDisplayActiveRegion item, boolean isLeft, boolean isRight, boolean isTop, boolean isBottom) {
		List<PageDisplayActiveRegion> items = new ArrayList<PageDisplayActiveRegion>();
		for (PageDisplayActiveRegion a : mHighlightItems) {
			// Identity check excludes the current item itself.
			if (a == item)
				continue;
			
			boolean isAdded = false;
			// Right: e.g. current spans 10–20; a candidate at 15–30 qualifies, but one at 5–30
			// fails because its left is not greater.
			if (isRight && a.getRect().right >= item.getRect().right && a.getRect().left > item.getRect().left) {
				isAdded = true;
			}

			if (isLeft && a.getRect().right < item.getRect().right && a.getRect().left <= item.getRect().left) {
				isAdded = true;
			}

			// Top: the candidate's top is strictly higher and its bottom not lower; bottom mirrors
			// this.
			if (isTop && item.getRect().bottom >= a.getRect().bottom && item.getRect().top > a.getRect().top) {
				isAdded = true;
			}

			if (isBottom && item.getRect().bottom <= a.getRect().bottom && item.getRect().top < a.getRect().top) {
				isAdded = true;
			}

			if (isAdded) {
				items.add(a);
			}
		}
		return items;
	}
	
	private PageDisplayActiveRegion getItemMinDistance(PageDisplayActiveRegion foundedItem, PageDisplayActiveRegion item, PageDisplayActiveRegion target, boolean isVertical) {
		if (foundedItem == null) {
			foundedItem = item;
		} else {
			boolean currentIntersect = intersects(isVertical, foundedItem.getRect(), target.getRect());
			boolean intersect = intersects(isVertical, item.getRect(), target.getRect());

			// When only one of the two overlaps the target across the direction of travel, the
			// overlapping one wins whatever its distance.
			if (currentIntersect != intersect) {
				if (!currentIntersect) {
					foundedItem = item;
				}
			} else {
				double distance = getDistance(item.getRect(), target.getRect());
				double distanceFounded = getDistance(foundedItem.getRect(), target.getRect());
				// Gaps within 1 unit count as equal: an item aligned with the target's left
				// (vertical) or top (horizontal) within 1 wins; otherwise the one with the closer
				// left/top is kept.
				if (Math.abs(distance - distanceFounded) <= 1) {
					if (isVertical && Math.abs(target.getRect().left - item.getRect().left) <= 1
							|| !isVertical && Math.abs(target.getRect().top - item.getRect().top) <= 1) {
						foundedItem = item;
					} else if (isVertical && !(Math.abs(target.getRect().left - item.getRect().left) <= 1)
							|| !isVertical && !(Math.abs(target.getRect().top - item.getRect().top) <= 1)) {
						if (isVertical) {
							if (!(Math.abs(foundedItem.getRect().left - target.getRect().left) <= Math.abs(item.getRect().left - target.getRect().left))) {
								foundedItem = item;
							}
						} else {
							if (!(Math.abs(foundedItem.getRect().top - target.getRect().top) <= Math.abs(item.getRect().top - target.getRect().top))) {
								foundedItem = item;
							}
						}
					}
				} else {
					// Zero distance always wins; otherwise the new item replaces a non-zero best
					// when it is no farther.
					if (distance == 0) {
						foundedItem = item;
					} else if (distanceFounded != 0 && !(distance > distanceFounded)) {
						foundedItem = item;
					}
				}
			}
		}
		return foundedItem;
	}
	
	/**
	 * Measures overlap on the cross axis; a negative value means the rects are apart. E.g. x spans
	 * 0–10 and 9.5–20 give 0.5 and 20, which fall on different sides of 1 and differ by over 1, so
	 * a sliver overlap does not count.
	 */
	private boolean intersects(boolean isVertical, RectF rect1, RectF rect2) {
		float left;
		float right;

		if (isVertical) {
			left = rect1.right - rect2.left;
			right = rect2.right - rect1.left;
		} else {
			left = rect1.bottom - rect2.top;
			right = rect2.bottom - rect1.top;
		}

		if (left < 0 || right < 0) {
			return false;
		}
		
		return Math.abs(left - right) <= 1 || (left <=1) == (right <= 1);
	}
	
	/**
	 * Rects that only touch fail RectF.intersects; the corner check then counts rect2 corners on
	 * rect1's left or top edge, since contains includes those edges but not right or bottom.
	 */
	private boolean intersects(RectF rect1, RectF rect2) {
		if (!RectF.intersects(rect1, rect2)) {
			for(PointF point : getPoints(rect2)) {
				if(rect1.contains(point.x, point.y)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the gap along one axis when the rects overlap on the other, else the shortest corner
	 * distance; e.g. (0,0,10,10) and (13,14,20,20) give corners (10,10) to (13,14) = 5.
	 */
	private double getDistance(RectF rect1, RectF rect2) {
		if (intersects(rect1, rect2))
			return 0;
		
		if (intersects(true, rect1, rect2)) {
			if (rect1.top > rect2.bottom) {
				return rect1.top - rect2.bottom;
			}
			if (rect2.top > rect1.bottom) {
				return rect2.top - rect1.bottom;
			}
		}
		if (intersects(false, rect1, rect2)) {
			if (rect1.left > rect2.right) {
				return rect1.left - rect2.right;
			}
			if (rect2.left > rect1.right) {
				return rect2.left - rect1.right;
			}
		}
		
		double distanceFounded = 0;
		for (PointF point1 : getPoints(rect1)) {
			for (PointF point2 : getPoints(rect2)) {
				double distance = Math.sqrt(Math.pow(point1.x - point2.x, 2) + Math.pow(point1.y - point2.y, 2));

				// Corners that coincide mean the rects touch, so the distance is 0; zero can
				// therefore act as the not-yet-set marker below.
				if (!(distance > 0)) { // zero point intersect
					return 0;
				}
				
				if (distanceFounded != 0) {
					distanceFounded = Math.min(distance, distanceFounded);
				} else {
					distanceFounded = distance;
				}
			}
		}
		return distanceFounded;
	}
	
	private PointF[] getPoints(RectF rect) {
		return new PointF[] { new PointF(rect.left, rect.top),
				new PointF(rect.right, rect.top),
				new PointF(rect.left, rect.bottom),
				new PointF(rect.right, rect.bottom) };
	}
}

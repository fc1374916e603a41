/*
 * Parses and writes the text form of diagram edge waypoints as java.awt.Point lists. toString
 * writes exactly the form fromString reads, so a list survives the round trip.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored form of the waypoints of a diagram edge: "x,y" pairs separated by ";", e.g.
 * "10,20;30,40".
 */
public final class WaypointsPersister {

	private static final String POINT_SEPARATOR = ";"; //$NON-NLS-1$

	private static final String COORDINATE_SEPARATOR = ","; //$NON-NLS-1$

	private WaypointsPersister() {
	}

	/**
	 * @return the waypoints of the stored form (a new list); empty for null or empty text
	 * @throws IllegalArgumentException for text that is no list of points
	 */
	public static List<Point> fromString(String text) {
		List<Point> result = new ArrayList<>();
		if (text == null || text.trim().isEmpty()) {
			return result;
		}
		for (String part : text.split(POINT_SEPARATOR)) {
			// Blank parts are skipped, so "10,20;;30,40;" still gives two points.
			if (part.trim().isEmpty()) {
				continue;
			}
			String[] xy = part.split(COORDINATE_SEPARATOR);
			// split drops trailing empty strings, so "10," yields one element and is rejected
			// here, as is "1,2,3".
			if (xy.length != 2) {
				throw new IllegalArgumentException("Illegal waypoint '" + part + "' in '" + text + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			try {
				// Coordinates are trimmed, so " 10 , 20 " is read as (10, 20). Non-numbers and
				// out-of-range values are rethrown as IllegalArgumentException with the cause
				// attached.
				result.add(new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Illegal waypoint '" + part + "' in '" + text + "'", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		return result;
	}

	/**
	 * @return the stored form of the waypoints; "" for none
	 */
	public static String toString(List<Point> points) {
		// A null list and an empty list both give "".
		StringBuilder sb = new StringBuilder();
		if (points != null) {
			for (Point p : points) {
				if (sb.length() > 0) {
					sb.append(POINT_SEPARATOR);
				}
				sb.append(p.x).append(COORDINATE_SEPARATOR).append(p.y);
			}
		}
		return sb.toString();
	}
}

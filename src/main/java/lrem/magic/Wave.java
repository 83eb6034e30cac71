package lrem.magic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Collection;

import robocode.AdvancedRobot;
import robocode.Condition;
import robocode.util.Utils;

/**
 * Used as a once-per-tick hook. test() always returns false, so no event is ever delivered.
 */
final class Wave extends Condition {
	private Point2D origin;
	private Point2D target;
	private double bulletSpeed;
	private double firingAngle;
	private double lateralDirection;
	int[] binCounts;
	private AdvancedRobot robot;
	private Collection waves;
	private int centerBin;
	private double maxEscapeAngle, binWidth;
	private long elapsedTicks;
	
	int weight;

	public final boolean test(){
		// Count the ticks since the wave was fired
		elapsedTicks += 1;
		// The target is a live reference, so the bin records where the target is when the wave
		// passes it.
		if (elapsedTicks * bulletSpeed > origin.distance(target)){
			binCounts[getBinIndex(this.target)] += weight;
			// Bin 0 also holds the running total
			binCounts[0] += weight;
			robot.removeCustomEvent(this);
			waves.remove(this);
		}
		return false;
	}
	
	final long getTicksTo(Point2D point){
		// Becomes negative once the wave has passed the point.
		return (long)(origin.distance(point)/bulletSpeed) - elapsedTicks;
	}
	
	// Returns bin index for the point, as if the point was visited right now. A point past the
	// escape angle counts in the outer bin, as bin 0 holds the total.
	final int getBinIndex(Point2D point){
		// Example with 15 bins and speed 14: centerBin is 7, maxEscapeAngle is about 0.608 and
		// binWidth about 0.0869. An offset of 0.26 rad with direction +1 gives round(2.99) + 7 =
		// 10.
		int binIndex = (int) Math.round(
				Utils.normalRelativeAngle(Math.PI / 2 - Math.atan2(point.getY() - origin.getY(),point.getX() - origin.getX()) - firingAngle)
				/ (lateralDirection * binWidth) + centerBin
			);

		return Math.max(1, Math.min(binCounts.length - 1, binIndex));
	}
	
	public Wave(AdvancedRobot robot, Point2D origin, Point2D target, double bulletSpeed, double firingAngle, double lateralDirection, int[] binCounts, int weight, Collection waves, int elapsedTicks){
		this.robot = robot;
		// The caller's point is a shared object that is changed in place, so the origin is copied
		// to keep it fixed.
		this.origin = (Point2D)origin.clone();
		this.target = target;
		
		this.bulletSpeed = bulletSpeed;
		this.firingAngle = firingAngle;
		this.lateralDirection = lateralDirection;
		this.binCounts = binCounts;
		this.weight = weight;
		this.waves = waves;
		this.elapsedTicks = elapsedTicks;
		
	  	centerBin = this.binCounts.length / 2;
	  	
	  	// 8 is the top speed of a Robocode robot.
	  	maxEscapeAngle = Math.asin(8.0 / this.bulletSpeed);
	  	
	  	// Calculate the width in the movement angle we can assume in the bins of the statistics
	  	binWidth = maxEscapeAngle / centerBin;
	}
	
	public final double getPeakAngle(){
		return lateralDirection * binWidth * getPeakOffset();		
	}

	private int getPeakOffset(){
		int bestIndex = centerBin;
		// Starts at 1 so that the total in bin 0 is skipped. A bin must be strictly greater to
		// win, so when all bins are equal the offset is 0.
		for (int idx = 1; idx < binCounts.length; ++idx){
			if (binCounts[idx] > binCounts[bestIndex]) bestIndex = idx;
		}
		return bestIndex - centerBin;
	}

	public final void draw(Graphics2D graphics, float red, float green, float blue){
		// Weight-1 waves are never drawn.
		if (weight == 1) return;
		
		// Enemy waves (red = 1) are drawn 2 px inside our own, so arcs of equal radius stay apart.
		final double maxRadius = elapsedTicks * bulletSpeed - 2 * red;

		graphics.setStroke(new BasicStroke(1));
		graphics.setColor(new Color(red, green, 0));
		// Draw the line at the peak angle
		graphics.draw(new Line2D.Double(
		    origin,
			project(
					origin,
					maxRadius,
					firingAngle + getPeakAngle()
				)
			)
		);
		
		final double arcAngleIncrement = 2 * maxEscapeAngle/(binCounts.length - 1);
		final int peakIndex = getPeakOffset() + centerBin;

		graphics.setStroke(new BasicStroke(2));

		for (int idx = 0; idx < binCounts.length; ++idx){
			float colorPower;
			// With no visits yet, every bin is drawn at full power
			if (binCounts[0] == 0){
				colorPower = 1;
			} else if (idx == 0){
				colorPower = 0.1f;
			} else {
				// Scale relative to the peak bin, starting at 0.1
				colorPower = 0.1f + 0.9f * binCounts[idx] / binCounts[peakIndex];
			}
			
			graphics.setColor(new Color(red * colorPower, green * colorPower, 0 * colorPower));
			
			final double visitedBinAngle = firingAngle - lateralDirection * (maxEscapeAngle - arcAngleIncrement * idx);
			graphics.draw(new Line2D.Double(
					project(origin, maxRadius, visitedBinAngle - arcAngleIncrement/2),
					project(origin, maxRadius, visitedBinAngle + arcAngleIncrement/2)
				)
			);
			
		}
		
	}
	
	private static Point2D project(Point2D sourceLocation, double length, double angle){
	    return new Point2D.Double(sourceLocation.getX() + Math.sin(angle) * length, sourceLocation.getY() + Math.cos(angle) * length);
	}
	
}

/*
 * A Robocode one-on-one robot that dodges by wave statistics and aims by them too. Each scan turns
 * an enemy energy drop of 0.1 to 3 into an enemy wave, then moves to whichever of two sideways
 * points lands in the least-visited bin of the nearest such wave. It also sends its own wave at
 * the enemy and turns the gun to the most-visited bin in gunStats. Waves register as custom events
 * and add their weight to the shared arrays when they pass their target. The static arrays and
 * sets stay in place between rounds.
 */
package lrem.magic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.util.HashSet;
import java.util.Random;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.ScannedRobotEvent;
import robocode.WinEvent;
import robocode.util.Utils;

public class TormentedAngel extends AdvancedRobot{
	private static Point2D myLocation = new Point2D.Double();
	private static Point2D aimPoint = new Point2D.Double();
	private static Point2D enemyLocation = new Point2D.Double();
	
	private static RoundRectangle2D fieldBounds;
	
	private double enemyAbsBearing, enemyDirection, myDirection;
	private double lastEnemyEnergy;
	
	private static Random random = new Random();

	/**
	 * Fifteen bins with bin 0 holding the running total, so bin 7 is the centre.
	 */
	private static int[] gunStats = new int[15];
	private static int gunDecayThreshold = 350, enemyDecayThreshold = 350, hitPenalty = 10;
	private static HashSet myWaves = new HashSet();
	
	private static int [] enemyStats = new int [15];
	private static HashSet enemyWaves = new HashSet();
	private static double decayRate = 1.4;
	private Wave nearestWave;
	
	private static int myHits, myShots, enemyHits, enemyShots;
	
	private Point2D lastPredicted;
	/**
	 * Bucket n counts prediction errors of n units, and bucket 49 also takes every larger error.
	 */
	private static int [] errorHistogram = new int [50];
	
	private double moveDirection = +1.0;

	public void run() {
		// The field is inset 40 units from each wall, with corners rounded on a 200-unit arc.
		fieldBounds = new RoundRectangle2D.Double(40, 40, getBattleFieldWidth() - 80, getBattleFieldHeight() - 80, 200, 200);
		pickRandomPoint();
		driveTowardTarget();
		setColors(Color.gray, Color.yellow, Color.gray);
		setAdjustRadarForGunTurn(true);
		setAdjustGunForRobotTurn(true);
		turnRadarRightRadians(Double.POSITIVE_INFINITY);
	}

	public void onScannedRobot(ScannedRobotEvent event) {
		// If the enemy shot, create a new enemy wave
		double currentEnemyEnergy = event.getEnergy();
		// The wave must be built before lastEnemyEnergy, enemyLocation and enemyAbsBearing are
		// updated below, because the shot left from the previous scan's position. A drop of 2
		// gives a bullet speed of 20 - 6 = 14.
		if (0.1 <= lastEnemyEnergy - currentEnemyEnergy && lastEnemyEnergy - currentEnemyEnergy <= 3){
			// The target is the static myLocation, which Wave keeps without copying. The wave
			// therefore tests against the robot's current position as it moves.
			Wave wave = new Wave(this, enemyLocation, myLocation,
					20 - 3 * (lastEnemyEnergy - currentEnemyEnergy),
					enemyAbsBearing + Math.PI, moveDirection < 0 ? -1 : +1, 
					enemyStats, 10, enemyWaves, 1);
			addCustomEvent(wave);
			enemyWaves.add(wave);
			++enemyShots;
		}
		lastEnemyEnergy = currentEnemyEnergy;
		
		// Update the knowledge
		final double enemyDistance = event.getDistance();
		double enemyBearing = event.getBearingRadians();
		enemyAbsBearing = Utils.normalAbsoluteAngle(getHeadingRadians() + enemyBearing);
		
		double enemyVelocity;
		// Sign of the enemy's velocity across the line of sight, used to orient our gun wave's
		// bins.
		if ((enemyVelocity = event.getVelocity() * Math.sin(event.getHeadingRadians() - enemyAbsBearing)) > +0.1){
			enemyDirection = +1.0;
		} else if (enemyVelocity < +0.1){
			enemyDirection = -1.0;
		}
		
		double myVelocity;
		if ((myVelocity = getVelocity() * Math.sin(event.getBearingRadians())) > +0.1){
			myDirection = -1.0;
		} else if (myVelocity < +0.1){
			myDirection = +1.0;
		}
		
		myLocation.setLocation(getX(), getY());
		enemyLocation.setLocation(
				myLocation.getX() + Math.sin(enemyAbsBearing) * enemyDistance,
				myLocation.getY() + Math.cos(enemyAbsBearing) * enemyDistance
				);
		
			
		// Radar locking
	    double radarBearing = Utils.normalRelativeAngle(event.getBearingRadians() + getHeadingRadians() - getRadarHeadingRadians());
	    // The extra turn covers roughly the robot's angular width. At a distance of 400 with a
	    // width of 36, that is atan(0.09), or about 0.09 rad.
	    double radarBeamWidth = Math.atan(getWidth()/event.getDistance());
	    // Overshoot the radar a little so it keeps the enemy in the beam
	    setTurnRadarRightRadians(radarBearing + Math.signum(radarBearing) * radarBeamWidth);
		
		// Stat decays
	    if (enemyStats[0] > enemyDecayThreshold){
			enemyStats[0] = 0;
			for (int idx = 0; idx < enemyStats.length; ++idx){
				enemyStats[idx] /= decayRate;
				enemyStats[0] += enemyStats[idx];
			}
		}
		
		if (gunStats[0] > gunDecayThreshold){
			gunStats[0] = 0;
			for (int idx = 0; idx < gunStats.length; ++idx){
				gunStats[idx] /= decayRate;
				gunStats[0] += gunStats[idx];
			}
		}

		// Select the best moving angle
		Point2D bestPoint = myLocation;
		double bestDanger = Double.POSITIVE_INFINITY, bestDirection = 0;
		
		final long timeToWave;
		findNearestWave();
		if (nearestWave == null){
			// With no enemy wave, the robot plans ten ticks ahead.
			timeToWave = 10;
		} else {
			timeToWave = nearestWave.getTicksTo(myLocation);
		}
		
		for (moveDirection = +1.0; moveDirection >= -1.0; moveDirection -= 2){
			// Eight units per tick is the top speed, so 12 ticks give 96 units.
			final double distance = 8 * timeToWave;
			final double deltaAngle = Math.PI / 24;
			// Starts 30 degrees past perpendicular, away from the enemy, and turns 7.5 degrees
			// toward it each step until the point fits inside fieldBounds, or until the angle
			// reaches the 45 degree limit below, past which the direction is dropped.
			double an = Math.PI / 6;
			do {
				// The wall test uses a distance of at least 100
				aimPoint = project(myLocation, Math.max(distance, 100), enemyAbsBearing + (an + Math.PI / 2) * (moveDirection > 0 ? +1 : -1));
				// Turn the angle further until the point lies inside the field
				an -= deltaAngle;
			} while (!fieldBounds.contains(aimPoint) && an > -Math.PI * 0.25);
			// The final point uses the true distance rather than the 100-unit minimum.
			aimPoint = project(myLocation, distance, enemyAbsBearing + (an + Math.PI / 2) * (moveDirection > 0 ? +1 : -1));
			if (an > -Math.PI * 0.25){
			// With no wave every danger is 0, and because the test below is strict, the +1
			// direction wins the tie.
			final double danger = nearestWave == null? 0.0 : nearestWave.binCounts[nearestWave.getBinIndex(aimPoint)];
				if (danger < bestDanger){
					bestDanger = danger;
					bestPoint = aimPoint;
					bestDirection = moveDirection;
				}
			}
		}
		
		
		// If both directions ran out of angle, bestDirection stays 0, and driveTowardTarget then
		// stops and turns side-on.
		moveDirection = bestDirection;
		aimPoint = bestPoint;
		driveTowardTarget();
		
		// Checking the wave hit prediction
		if (lastPredicted == null || myDirection != moveDirection){
			lastPredicted = aimPoint;
		}
		if (nearestWave != null){
			long time = nearestWave.getTicksTo(myLocation);
			if (time <= 2){
				// Distance from us to the predicted point
				final int actualShotDistance = (int)myLocation.distance(lastPredicted);
				// Error against the distance we cover at the current velocity until the wave arrives
				final int difference = Math.abs(actualShotDistance - (int)(getVelocity() * time));
				++errorHistogram[Math.min(errorHistogram.length - 1, difference)];
				lastPredicted = null;
			}
		}
		
		// Shooting
		int gunShootingMode;
		// Weight 10 marks a real shot. Weight 1 builds a wave only to read its peak angle and is
		// never registered.
		if (getGunHeat() == 0 && getEnergy() > 0){
			gunShootingMode = 10;
			++myShots;
		} else {
			gunShootingMode = 1;
		}
		// Speed 14 matches the power-2 shot fired below, since 20 - 3 × 2 = 14.
		final Wave wave = new Wave(this, myLocation, enemyLocation,
				14.0, enemyAbsBearing, enemyDirection,
				gunStats, gunShootingMode, myWaves, 0);
		if (gunShootingMode != 1){
			addCustomEvent(wave);
			myWaves.add(wave);
		}
		
		// The gun points at the enemy bearing plus the angular offset of the most-visited gun bin.
		setTurnGunRightRadians(Utils.normalRelativeAngle(enemyAbsBearing - getGunHeadingRadians() + wave.getPeakAngle()));
		setFire(2.0);
	}
	
	public void onPaint(Graphics2D graphics){
		// Drawing the world for debug purposes
		graphics.setColor(Color.black);
		graphics.draw(fieldBounds);
		// Draw the enemy in yellow
		graphics.setColor(Color.yellow);
		graphics.draw(new Ellipse2D.Double(
				enemyLocation.getX() - 10,
				enemyLocation.getY() - 10,
				20,
				20
				)
		);
	
		// Drawing ourselves in white
		graphics.setColor(Color.white);
		graphics.draw(new Ellipse2D.Double(
				myLocation.getX() - 10,
				myLocation.getY() - 10,
				20,
				20
				)
		);
		
		// The chosen movement point is drawn in blue.
		graphics.setColor(Color.blue);
		graphics.draw(new Ellipse2D.Double(
				aimPoint.getX() - 10,
				aimPoint.getY() - 10,
				20,
				20
				)
		);

		if (lastPredicted != null){
			graphics.setColor(Color.green);
			graphics.draw(new Ellipse2D.Double(
					lastPredicted.getX() - 10,
					lastPredicted.getY() - 10,
					20,
					20
					)
			);				
		}
		
		// Draw the bullet waves in green
		for (Object object : myWaves){
			Wave wave = (Wave)object;
			wave.draw(graphics, 0, 1, 0);
		}
		
		// Draw the enemy bullet waves in red
		for (Object object : enemyWaves){
			Wave wave = (Wave)object;
			wave.draw(graphics, 1, 0, 0);
		}
	}

	public void onDeath(DeathEvent event) {
		// The wave sets are static, so without clearing them waves from this round would carry
		// into the next.
		myWaves.clear();
		enemyWaves.clear();

		out.println("My accuracy: " + (double)myHits/myShots);
		out.println("Enemy accuracy: " + (double)enemyHits/enemyShots);

	}

	public void onWin(WinEvent event) {
		// Clean up in case there are still some bullets flying
		myWaves.clear();
		enemyWaves.clear();
		
		out.println("My accuracy: " + (double)myHits/myShots);
		out.println("Enemy accuracy: " + (double)enemyHits/enemyShots);
	}
	
	public void onHitByBullet(HitByBulletEvent event) {
		++enemyHits;	
		findNearestWave();
		if (nearestWave != null){
			final long time = nearestWave.getTicksTo(myLocation); 
			// An enemy wave within four ticks counts as the one that hit. Its weight rises from 10
			// to 100 for when it adds to enemyStats.
			if (time <= 4){
				out.println("Bullet hit, wave time to hit: " + time);
				// Give this enemy wave more weight in the stats
				nearestWave.weight *= hitPenalty;
				return;
			}
		}
		out.println("No wave to mark the hit!");
	}
	
	public void onBulletHit(BulletHitEvent event){
		++myHits;
	}
	
	private void findNearestWave(){
		nearestWave = null;
		// This is a large starting value, so any wave replaces it. On ties the first wave found is
		// kept.
		long minTime = 123456789;
		for (Object object : enemyWaves){
			Wave wave = (Wave)object;
			if (wave.getTicksTo(myLocation) < minTime){
				nearestWave = wave;
				minTime = wave.getTicksTo(myLocation);
			}
		}
	}
	
	private static void pickRandomPoint(){
		do {
			// Random points are drawn until one falls inside fieldBounds.
			aimPoint.setLocation(random.nextInt(800), random.nextInt(800));
		} while (!fieldBounds.contains(aimPoint));
	}

	private void driveTowardTarget(){
		// Robocode headings run clockwise from north, so the math angle from atan2 is converted
		// with π/2 minus it.
		double turnAngle = Utils.normalRelativeAngle(Math.PI / 2 - Math.atan2(aimPoint.getY() - myLocation.getY(), aimPoint.getX() - myLocation.getX())- getHeadingRadians());
		double distanceToTravel = myLocation.distance(aimPoint);
		if (Math.abs(moveDirection) < 0.1){
			out.println("STANDING STILL");
			turnAngle = Utils.normalRelativeAngle(enemyAbsBearing + Math.PI / 2 - getHeadingRadians());
			distanceToTravel = 0;
		}
		// Turn to the shortest way to the aim point, driving backwards if necessary
		if (Math.PI / 2 < Math.abs(turnAngle)){
			distanceToTravel = -distanceToTravel;
			turnAngle += turnAngle < 0 ? +Math.PI : -Math.PI;
		}
		setTurnRightRadians(turnAngle);
		setAhead(distanceToTravel);
		// Stop while much of the turn is still remaining
		setMaxVelocity(Math.PI / 5 < Math.abs(getTurnRemainingRadians()) ? 0 : 8);
	}

	/**
	 * With heading 0 pointing north, sin gives the x offset and cos gives the y offset.
	 */
	private static Point2D project(Point2D sourceLocation, double length, double angle){
	    return new Point2D.Double(sourceLocation.getX() + Math.sin(angle) * length, sourceLocation.getY() + Math.cos(angle) * length);
	}
}

package lrem.magic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.sf.robocode.battle.IBattleManager;
import net.sf.robocode.battle.snapshot.RobotSnapshot;
import net.sf.robocode.core.Container;
import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.RoundStartedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.util.Utils;

/**
 * Runs TormentedAngel in real Robocode battles against sample robots. The robot is loaded from
 * its jar in the robots folder, as Robocode loads it.
 */
class TormentedAngelIT {
	private static RobocodeEngine engine;
	private static Battle spinBotDuel, wallsDuel;

	@BeforeAll
	static void startEngine() throws Exception {
		Path robots = Paths.get("target", "robocode", "robots");
		Files.createDirectories(robots);
		Files.copy(Paths.get(System.getProperty("robot.jar")), robots.resolve("TormentedAngel.jar"), StandardCopyOption.REPLACE_EXISTING);
		if (!Files.exists(robots.resolve("sample"))){
			Files.createSymbolicLink(robots.resolve("sample"), Paths.get("/usr/share/games/robocode/robots/sample"));
		}
		engine = new RobocodeEngine(robots.getParent().toFile());
		spinBotDuel = new Battle("sample.SpinBot", 10, false);
		// Walls moves along the walls and shoots back
		wallsDuel = new Battle("sample.Walls", 10, false);
	}

	@AfterAll
	static void closeEngine() {
		engine.close();
	}

	/**
	 * One battle of TormentedAngel (robot 0) against a sample robot, with its console output per
	 * round, the turns it painted and the results.
	 */
	static class Battle extends BattleAdaptor {
		final List<StringBuilder> rounds = new ArrayList<>();
		final boolean paint;
		int turns, paintedTurns, lockedTurns, bullets, bulletsOfPower2;
		BattleResults me;

		Battle(String enemyName, int numRounds, boolean paint) {
			this.paint = paint;
			RobotSpecification[] robots = engine.getLocalRepository("lrem.magic.TormentedAngel," + enemyName);
			assertEquals(2, robots.length, "Robocode lists both robots");
			engine.addBattleListener(this);
			engine.runBattle(new BattleSpecification(numRounds, new BattlefieldSpecification(800, 600), robots), true);
			engine.removeBattleListener(this);
		}

		public void onRoundStarted(RoundStartedEvent event) {
			rounds.add(new StringBuilder());
			if (paint){
				// As the Paint button in the robot's console does it
				Container.getComponent(IBattleManager.class).setPaintEnabled(0, true);
			}
		}

		public void onTurnEnded(TurnEndedEvent event) {
			IRobotSnapshot robot = event.getTurnSnapshot().getRobots()[0], enemy = event.getTurnSnapshot().getRobots()[1];
			// The radar stays on the enemy, overshooting by a little
			if (Math.abs(Utils.normalRelativeAngle(robot.getRadarHeading() - Math.atan2(enemy.getX() - robot.getX(), enemy.getY() - robot.getY()))) < Math.PI / 18){
				++lockedTurns;
			}
			rounds.get(rounds.size() - 1).append(robot.getOutputStreamSnapshot());
			for (IBulletSnapshot bullet : event.getTurnSnapshot().getBullets()){
				if (bullet.getOwnerIndex() == 0){
					++bullets;
					bulletsOfPower2 += bullet.getPower() == 2 ? 1 : 0;
				}
			}
			++turns;
			if (((byte[])((RobotSnapshot)robot).getGraphicsCalls()).length > 0){
				++paintedTurns;
			}
		}

		public void onBattleCompleted(BattleCompletedEvent event) {
			me = event.getIndexedResults()[0];
		}

		String output() {
			return String.join("", rounds);
		}

		int count(String line) {
			return output().split(Pattern.quote(line), -1).length - 1;
		}
	}

	@Test
	void winsTheDuelWithItsRadarLocked() {
		assertEquals(1, spinBotDuel.me.getRank());
		assertTrue(spinBotDuel.me.getFirsts() > 5, spinBotDuel.me.getFirsts() + " rounds won");
		assertTrue(spinBotDuel.lockedTurns > spinBotDuel.turns / 2, spinBotDuel.lockedTurns + " of " + spinBotDuel.turns + " turns locked");
	}

	@Test
	void reportsBothAccuraciesEveryRound() {
		assertEquals(10, spinBotDuel.rounds.size());
		for (StringBuilder round : spinBotDuel.rounds){
			assertTrue(round.indexOf("My accuracy: ") >= 0 && round.indexOf("Enemy accuracy: ") >= 0, round.toString());
		}
	}

	@Test
	void gunLearnsToHitAMovingRobot() {
		assertTrue(wallsDuel.me.getBulletDamage() > 0);
		// Below 2 energy its shots are weaker
		assertTrue(wallsDuel.bulletsOfPower2 > wallsDuel.bullets * 0.8, wallsDuel.bulletsOfPower2 + " of " + wallsDuel.bullets + " bullets of power 2");
		Matcher accuracy = Pattern.compile("My accuracy: ([0-9.]+)").matcher(wallsDuel.output());
		double last = 0;
		while (accuracy.find()){
			last = Double.parseDouble(accuracy.group(1));
		}
		// Aiming straight at Walls hits about one shot in ten, the learned peak angle about one in four
		assertTrue(last > 0.17, "accuracy " + last);
	}

	@Test
	void tracksEnemyWavesFromEnergyDrops() {
		int found = wallsDuel.count("Bullet hit, wave time to hit: "), lost = wallsDuel.count("No wave to mark the hit!");
		assertTrue(found > lost, found + " hits on a wave, " + lost + " without");
	}

	@Test
	void countsAPointPastTheEscapeAngleInTheOuterBin() {
		// Speed 14 gives an escape angle of about 0.608 rad on either side of the firing angle (north)
		Wave wave = new Wave(null, new Point2D.Double(400, 300), null, 14, 0, +1, new int[15], 10, new ArrayList<>(), 0);
		// Bin 0 holds the total, so the negative edge counts in bin 1
		assertEquals(1, wave.getBinIndex(new Point2D.Double(400 + 200 * Math.sin(-0.62), 300 + 200 * Math.cos(-0.62))));
		assertEquals(14, wave.getBinIndex(new Point2D.Double(400 + 200 * Math.sin(0.7), 300 + 200 * Math.cos(0.7))));
	}

	@Test
	void paintsEveryTurnWithPaintOn() {
		Battle battle = new Battle("sample.SpinBot", 1, true);
		assertTrue(battle.turns > 0);
		assertEquals(battle.turns, battle.paintedTurns);
		assertFalse(battle.output().contains("Exception"), battle.output());
	}
}

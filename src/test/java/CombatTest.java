import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Combat: the hero's blows, the weapon form against the enemy's kind, rewards, level-ups, death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    /** Puts enemy i (1 and 2 are of kind 1, 3 and 4 of kind 2) right beside the hero, facing him, and the others far away; the hero faces right. */
    private static PlayerState beside(int i) throws Exception {
        PlayerState hero = Game.hero();
        PlayerState[] sprites = (PlayerState[]) Game.get(null, "sprites");
        for (int j = 1; j < (Integer) Game.get(null, "playerCount"); j++) {
            sprites[j].speed = 0;
            sprites[j].posX = 28 * 16;
            sprites[j].posY = 2 * 16;
        }
        PlayerState enemy = sprites[i];
        enemy.posX = hero.posX + 16;
        enemy.posY = hero.posY;
        hero.direction = 4;
        return enemy;
    }

    /** One swing of the first form: one press of Enter, until its blow has landed and gone. */
    private static void swing() throws Exception {
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.hero().swingFrame == 0 && (Integer) Game.get(null, "effectCount") > 0);
        Game.frames(12);
    }

    @Test
    public void a_suitedFormHurtsMuchMoreThanAnUnsuitedOne() throws Exception {
        Game.play();
        PlayerState enemy = beside(3);
        enemy.shotPower = 0;
        PlayerState.weaponForm = 0;
        int hp = enemy.hp;
        swing();
        int suited = hp - enemy.hp;
        assertEquals("attack 10 less defense 2", 8, suited);
        assertEquals("the harm shows over the enemy", "-8", enemy.message);
        PlayerState.weaponForm = 1;
        hp = enemy.hp;
        swing();
        assertTrue(hp - enemy.hp > 0);
        assertTrue("a suited form does much more harm", suited >= 4 * (hp - enemy.hp));
    }

    @Test
    public void b_aKillPaysExperienceAndRaisesTheLevel() throws Exception {
        PlayerState hero = Game.hero();
        PlayerState enemy = beside(3);
        PlayerState.weaponForm = 0;
        enemy.hp = 1;
        hero.exp = 30;
        swing();
        assertTrue(enemy.dead);
        assertEquals("kind 2 pays 200 / 10", 50, hero.exp);
        assertEquals(2, hero.level);
        assertEquals("Level-up!", hero.message);
        assertEquals(150, hero.maxHp);
        assertEquals(20, hero.attack);
        assertEquals(10, hero.defense);
        assertEquals("the next level costs level * 40", 40, hero.prevLevelExp);

        // The level-up was that kill's alone: a later kill that pays nothing leaves the message timer be.
        enemy.mana = 0;
        boolean timerKept = false;
        for (int i = 0; i < 50 && !timerKept; i++) {
            hero.messageTicks = 20;
            Game.start().grantReward(enemy);
            timerKept = hero.messageTicks == 20;
        }
        assertTrue(timerKept);
    }

    @Test
    public void c_enemyShotsHurtAndDeathEndsTheGame() throws Exception {
        PlayerState hero = Game.hero();
        PlayerState enemy = beside(1);
        enemy.shotPower = 40;
        int hp = hero.hp;
        Game.waitFor(() -> hero.hp < hp);
        assertEquals(3, enemy.direction);
        hero.hp = 1;
        Game.waitForState(13);
        Game.waitForState(31);
        Game.waitForState(2);
        Game.press('1');
        assertEquals(4, GameCanvas.gameState);
    }
}

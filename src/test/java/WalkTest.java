import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Walking in play: the keys move the hero, the view follows him, walls and sprites stop him. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {
    @Test
    public void a_walkingEachWayMovesTheHeroAndTheView() throws Exception {
        GameCanvas canvas = Game.play();
        PlayerState hero = Game.hero();
        PlayerState[] sprites = (PlayerState[]) Game.get(null, "sprites");
        int count = (Integer) Game.get(null, "playerCount");
        // The loop starts at 1 and leaves index 0 alone; with speed 0 the enemies cannot move, so
        // only the keys change positions.
        for (int i = 1; i < count; i++) {
            // The enemies stand still in the far corner, out of the way.
            sprites[i].speed = 0;
            sprites[i].posX = 28 * 16;
            sprites[i].posY = 2 * 16;
        }
        // From (1, 28) at the bottom left: up walks up, the hero first, then the view.
        int y = hero.posY;
        int scrollY = canvas.scrollY;
        Game.hold(Game.UP, 50);
        assertEquals(1, hero.direction);
        assertTrue("walked up", hero.posY < y);
        assertTrue("the view followed", canvas.scrollY > scrollY);
        // The delta of 4 lets the hero's centre sit up to 4 pixels from the screen's middle.
        assertEquals("he stays at the middle", GameCanvas.screenHeight / 2, hero.screenY + hero.height / 2, 4);
        // Screen position is map position plus scrollY, so walking up makes scrollY grow.
        assertEquals("screen and map agree", hero.posY + canvas.scrollY, hero.screenY);

        // Right, then down, each the same way.
        int x = hero.posX;
        Game.hold(Game.RIGHT, 30);
        assertEquals(4, hero.direction);
        assertTrue(hero.posX > x);
        // Walking right pushes scrollX below 0, the mirror of scrollY growing on the way up.
        assertTrue(canvas.scrollX < 0);
        assertEquals(hero.posX + canvas.scrollX, hero.screenX);
        y = hero.posY;
        Game.hold(Game.DOWN, 10);
        assertEquals(2, hero.direction);
        assertTrue(hero.posY > y);

        // Left into the map's wall: he stops beside it and the view stops at the map's edge.
        Game.hold(Game.LEFT, 80);
        // He ends in column 1 beside the wall, and scrollX is held at 0 rather than going
        // positive.
        assertEquals(1, Game.heroTile(canvas)[0]);
        assertEquals(0, canvas.scrollX);
        int stopped = hero.posX;
        // Holding left again leaves posX exactly where it stopped.
        Game.hold(Game.LEFT, 10);
        assertEquals(stopped, hero.posX);

        // Another sprite stops him too.
        sprites[1].posX = hero.posX + 20;
        sprites[1].posY = hero.posY;
        Game.hold(Game.RIGHT, 10);
        // The hero's box right edge may overlap the sprite's box left edge by at most 4 pixels.
        assertTrue(hero.posX + hero.boxX + hero.boxW <= sprites[1].posX + sprites[1].boxX + 4);
    }

    @Test
    public void b_doubleTapRunsAndStarSwitchesTheWeapon() throws Exception {
        GameCanvas canvas = Game.start();
        assertEquals(6, GameCanvas.gameState);
        // Press, release, press on the same key counts as a double tap, and releasing the key ends
        // the dash.
        Game.press(Game.DOWN);
        canvas.keyReleased(Game.DOWN);
        Game.press(Game.DOWN);
        assertTrue("dashing", (Boolean) Game.get(null, "dashing"));
        canvas.keyReleased(Game.DOWN);
        assertFalse((Boolean) Game.get(null, "dashing"));
        // Starting from form 0, star steps through 1 and 2 and back to 0, and each press shows the
        // weapon box.
        for (int form : new int[] {1, 2, 0}) {
            Game.press('*');
            assertEquals(form, PlayerState.weaponForm);
            assertTrue("the weapon box shows", (Boolean) Game.get(canvas, "weaponAlertShown"));
        }
    }

    @Test
    public void c_aHurtRunInTheThirdFormThrowsHimBackWithItsTrail() throws Exception {
        GameCanvas canvas = Game.start();
        PlayerState hero = Game.hero();
        PlayerState.weaponForm = 2;
        Game.press(Game.DOWN);
        canvas.keyReleased(Game.DOWN);
        Game.press(Game.DOWN);
        // anim is set to 3 during the downward dash; within three frames he must have moved up,
        // against his dash.
        hero.anim = 3;
        int y = hero.posY;
        Game.frames(3);
        assertTrue("thrown back up", hero.posY < y);
        // kind and y are read by reflection; a trail is an effect of kind -1 lying above where he
        // started.
        java.lang.reflect.Field kind = Effect.class.getDeclaredField("kind");
        java.lang.reflect.Field effectY = Effect.class.getDeclaredField("y");
        kind.setAccessible(true);
        effectY.setAccessible(true);
        boolean trail = false;
        for (Effect effect : (Effect[]) Game.get(null, "effects")) {
            trail |= effect != null && (Integer) kind.get(effect) == -1 && (Integer) effectY.get(effect) < y;
        }
        assertTrue("the trail is left above him", trail);
        canvas.keyReleased(Game.DOWN);
        PlayerState.weaponForm = 0;
    }
}

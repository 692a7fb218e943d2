package ru.elnofen.core.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** How a colony sizes its guard against the enemy it has measured, and where a realm differs. */
class BalanceTest {
    @Test
    void guardsFollowTheMeasuredThreatButNotInARealm() {
        ColonyState c = new ColonyState(BlockPos.ZERO, 0L, 1, "plains");
        // nothing measured: one head, neutral skill
        assertEquals(1, Balance.threatHeads(c));
        assertEquals(0, Balance.garrisonExtra(c));
        assertEquals(2, Balance.huntersPerEnemy(c));

        c.stats.put("threat_x10", 1200);          // power 120 -> 120 / 48 = 2.5 -> 3 heads
        c.stats.put("enemy_players", 2);
        c.stats.put("threat_skill_x1000", 1200);  // 1.2 is a skilled enemy
        assertEquals(3, Balance.threatHeads(c));
        assertEquals(3, Balance.enemyGuards(c));
        assertEquals(1 + 2, Balance.garrisonExtra(c));
        assertTrue(Balance.skilledEnemy(c));
        assertEquals(3, Balance.huntersPerEnemy(c));
        c.stats.put("threat_x10", 100000);
        assertEquals(12, Balance.threatHeads(c), "heads are capped at 12");

        // a realm (flag and ruler both) keeps its own guard and gets no crowd or player scaling
        c.kind = ColonyState.Kind.REALM;
        assertTrue(Balance.freeColony(c), "the flag alone does not make a realm");
        c.ruler = new UUID(1, 1);
        assertFalse(Balance.freeColony(c));
        assertEquals(1, Balance.enemyGuards(c));
        assertEquals(0, Balance.garrisonExtra(c));
        assertEquals(1, Balance.enemyCrowd(c));
        try {
            Balance.forceOnlinePlayers(3);
            Balance.updateOnlinePlayers(1); // a forced count wins over the reported one
            assertEquals(3, Balance.onlinePlayers());
            assertEquals(1f, Balance.playersScale(c));
            assertEquals(0, Balance.playersPopBonus(c));
        } finally {
            Balance.resetStatics();
        }
    }
}

package ru.elnofen.core.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The renown curve: levels, their cost and the tree points they give. */
class ProgressionTest {
    @Test
    void levelForInvertsTheCurveAndPointsFollowTheSteps() {
        // the three pieces of the curve meet where the docs say
        assertEquals(825, Progression.xpForLevel(10));
        assertEquals(11075, Progression.xpForLevel(30));
        assertEquals(69575, Progression.xpForLevel(Progression.MAX_LEVEL));
        for (int level = 1; level <= Progression.MAX_LEVEL; level++) {
            int xp = Progression.xpForLevel(level);
            assertTrue(xp > Progression.xpForLevel(level - 1), "cost not rising at " + level);
            assertEquals(level, Progression.levelFor(xp), "exact renown of level " + level);
            assertEquals(level - 1, Progression.levelFor(xp - 1), "one short of level " + level);
        }
        assertEquals(0, Progression.levelFor(-50));
        assertEquals(Progression.MAX_LEVEL, Progression.levelFor(Integer.MAX_VALUE));

        // two a level to 10, one to 40, one per two to 100, one per three after, plus milestones
        assertEquals(0, Progression.pointsForLevel(0));
        assertEquals(0, Progression.pointsForLevel(-3));
        assertEquals(8, Progression.pointsForLevel(4));
        assertEquals(11, Progression.pointsForLevel(5));
        assertEquals(22, Progression.pointsForLevel(10));
        assertEquals(54, Progression.pointsForLevel(40));
        assertEquals(60, Progression.pointsForLevel(50));
        assertEquals(85, Progression.pointsForLevel(100));
        assertEquals(105, Progression.pointsForLevel(Progression.MAX_LEVEL));

        // dungeon mobs pay three or six times the configured base, which is never below 1
        int base = ClassConfig.mobRenownBase;
        try {
            ClassConfig.mobRenownBase = 0;
            assertEquals(3, Progression.dungeonMobBase(1));
            assertEquals(6, Progression.dungeonMobBase(2));
            ClassConfig.mobRenownBase = 4;
            assertEquals(12, Progression.dungeonMobBase(0));
            assertEquals(24, Progression.dungeonMobBase(7));
        } finally {
            ClassConfig.mobRenownBase = base;
        }
    }
}

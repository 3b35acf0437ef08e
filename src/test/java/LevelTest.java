/*
 * Loads the M3G scene once per class and takes one group from it as the track library. LevelLoader
 * turns a level number and mode into LevelSegment objects, and the tests read their fields and
 * children. They also call nearestWaypoint, chooseExit and checkInteraction with chosen positions
 * and compare the results. Two tests build a segment by hand to control exactly where its
 * waypoints and objects sit.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.World;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** LevelLoader and LevelSegment on the scene's track library. */
public class LevelTest
{
    private static Group library;

    @BeforeClass
    public static void loadTheLibrary() throws Exception
    {
        // Loader.load returns the file's root objects; the first is the World, searched by user ID
        // for the library group.
        library = (Group) ((World) Loader.load("/scene_1.m3g")[0]).find(10200000);
    }

    private static int children(LevelSegment segment)
    {
        // getReferences with null returns only the number of the group's references, which counts
        // its children.
        return segment.getGroup().getReferences(null);
    }

    @Test
    public void aLevelIsReadIntoSegmentsWithTheirSlopesWaypointsAndTheModesObjects()
    {
        LevelLoader loader = new LevelLoader();
        LevelSegment[] segments = loader.loadLevel(3, library, 1);
        assertEquals("canyon", loader.getLevelName());
        assertEquals(7, segments.length);
        assertEquals(10202300, segments[1].typeId);
        assertEquals(-10, segments[1].y);
        // The expected scale is 20 / 128, that is 0.15625.
        assertEquals(20 / 128f, segments[1].scale, 0);
        assertEquals(8, segments[1].spriteOffset);
        assertEquals(10201400, segments[6].typeId);
        assertEquals(0, segments[6].scale, 0);
        assertEquals(50, loader.progressPercent(320));
        assertArrayEquals(new int[] { 192, -47, 100, 400, 0 }, segments[1].nearestWaypoint(new float[] { 130, 0, -40 }));
        // segment 3 holds a gate and a checkpoint beside its wall: a gate race shows only the gate
        assertEquals(2, children(segments[3]));
        // Position chosen at the checkpoint beside the wall; the mode 1 load does not count it.
        assertEquals("its hidden checkpoint is not picked up", 0, segments[3].checkInteraction(new float[] { 414, 0, -102 }, null, null));
        // The third loadLevel argument is the mode: modes 1 and 2 give segment 3 two children,
        // mode 0 gives one.
        assertEquals(2, children(new LevelLoader().loadLevel(3, library, 2)[3]));
        assertEquals(1, children(new LevelLoader().loadLevel(3, library, 0)[3]));
    }

    @Test
    public void aBranchIsChosenBySideAndASingleExitAlwaysTaken()
    {
        LevelSegment[] segments = new LevelLoader().loadLevel(3, library, 0);
        // z -64 and -63 lie one unit apart yet give exits 3 and 4, so the side boundary falls
        // between them.
        assertEquals(3, segments[2].chooseExit(new float[] { 384, 0, -64 }));
        assertEquals(4, segments[2].chooseExit(new float[] { 384, 0, -63 }));
        // A position far from segment 0 still gets exit 1.
        assertEquals(1, segments[0].chooseExit(new float[] { 128, 0, 500 }));
    }

    @Test
    public void theNearestWaypointAheadCarriesTheCarUntilItIsOutOfReach()
    {
        // The segment starts at x 128, so waypoints added at 20 and 100 sit at 148 and 228.
        LevelSegment segment = new LevelSegment(0, 10200100, 128, 0, 0, 1, 0, 0, 2, library);
        segment.addWaypoint(55000004, 20, 0, 0, 100, 400, 0, library);
        segment.addWaypoint(55000004, 100, 0, 0, 50, 200, 10, library);
        // From x 138 the nearest ahead is 148. From 218 it is the second waypoint, returned as x
        // plus its other four values.
        assertEquals(148, segment.nearestWaypoint(new float[] { 138, 0, 0 })[0]);
        assertArrayEquals(new int[] { 228, 0, 50, 200, 10 }, segment.nearestWaypoint(new float[] { 218, 0, 0 }));
        // The segment keeps the waypoint it has moved on to, so stepping back to 158 still gives
        // 228.
        assertEquals("once passed, the first stays behind", 228, segment.nearestWaypoint(new float[] { 158, 0, 0 })[0]);
        // At z 260 no waypoint is in reach, so null comes back.
        assertNull(segment.nearestWaypoint(new float[] { 228, 0, 260 }));
    }

    @Test
    public void obstaclesHitEveryTimeRampsLiftAndGatesAndCheckpointsCountOnce()
    {
        // With the segment at 128, the four children sit at x 178, 208, 148 and 238, the last at z
        // 10.
        LevelSegment segment = new LevelSegment(0, 10200100, 128, 0, 0, 1, 0, 4, 1, library);
        segment.addChild(55000001, 50, 0, 0, 0, library, true);
        segment.addChild(55000022, 80, 0, 0, 1, library, true);
        segment.addChild(55000002, 20, 0, 0, 2, library, true);
        segment.addChild(55000020, 110, 0, 10, 3, library, true);
        // The child at 178 returns 1 on every call and records hitX 178; at z 8 it is out of
        // range.
        assertEquals(1, segment.checkInteraction(new float[] { 178, 0, 5 }, null, null));
        assertEquals(178, segment.hitX);
        assertEquals(1, segment.checkInteraction(new float[] { 178, 0, 5 }, null, null));
        assertEquals("out of range", 0, segment.checkInteraction(new float[] { 178, 0, 8 }, null, null));
        // The child at 208 returns 4 once and 0 afterwards. The one at 148 returns 2 every time,
        // and the one at 238, reached from 240, 12, returns 3 only once.
        assertEquals(4, segment.checkInteraction(new float[] { 208, 0, 0 }, null, null));
        assertEquals(0, segment.checkInteraction(new float[] { 208, 0, 0 }, null, null));
        assertEquals(2, segment.checkInteraction(new float[] { 148, 0, 0 }, null, null));
        assertEquals(2, segment.checkInteraction(new float[] { 148, 0, 0 }, null, null));
        assertEquals(3, segment.checkInteraction(new float[] { 240, 0, 12 }, null, null));
        assertEquals(0, segment.checkInteraction(new float[] { 240, 0, 12 }, null, null));
    }
}

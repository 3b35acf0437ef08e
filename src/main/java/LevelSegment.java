/*
 * Represents one placed track piece built by copying a library node, with the child nodes,
 * waypoints and exits read for it. The loader fills its fixed-size arrays through addWaypoint and
 * addChild, then calls configureMeshes to set up picking. During play nearestWaypoint, chooseExit,
 * checkInteraction and castWallNormal query that state in world coordinates. Mesh scopes separate
 * the pickable mesh with user ID 1111 from the rest, which castWallNormal relies on.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.RayIntersection;

/** A single track segment: a node from the library placed at a position, with
 * optional child nodes, waypoints and one or two exit ids. */
public final class LevelSegment {
    public int typeId;
    public int x, y, z;
    private Group group;
    private Node[] childNodes;
    private int childCount = 0;
    /**
     * One row per child slot: type id, world x, raw y, world z; a stored x of -1000 marks a hidden
     * or consumed child.
     */
    private int[][] childData;

    private int[] exitIds;

    // Each waypoint holds world x, world z and three extra values
    private int[][] waypoints;
    private int waypointCount = 0;
    /**
     * Index of the last match, used as the first candidate in the next nearestWaypoint search.
     */
    private int nearestIndex = 0;
    public int spriteOffset;
    public float scale;
    
    /**
     * Position of the last child that made checkInteraction return 1.
     */
    public int hitX, hitZ;
    
    public LevelSegment(int id, int typeId, int x, int y, int z, int exit1, int exit2, int kids, int waypointSlots, Group library) {
        this.typeId = typeId;
        this.x = x;
        this.y = y;
        this.z = z;
        // An exit2 of 0 means a single exit, so chooseExit then returns exit1.
        this.exitIds = new int[exit2 == 0 ? 1 : 2];
        this.exitIds[0] = exit1;
        if (exit2 != 0) this.exitIds[1] = exit2;
        
        // kids = number of child nodes, waypointSlots = number of waypoint entries
        this.childCount = kids;
        childData = new int[this.childCount][4];
        childNodes = new Node[kids];
        waypoints = new int[waypointSlots][5];
        waypointCount = 0;

        // Copies the library object whose user ID equals typeId and places it at the segment
        // position.
        group = (Group) library.find(this.typeId).duplicate();
        group.setTranslation(this.x, this.y, this.z);
        int scl = 0;
        // Type ids missing from this table keep scl 0, giving spriteOffset 0 and scale 0.
        switch (typeId) {
            case 10200100: scl = 10; break;
            case 10200200: scl = 10; break;
            case 10200300: scl = 10; break;
            case 10200400: scl = 10; break;
            case 10200500: scl = 10; break;
            case 10200600: scl = 40; break;
            case 10200700: scl = 10; break;
            case 10200800: scl = 10; break;
            case 10200900: scl = 10; break;
            case 10201000: scl = 20; break;
            case 10201100: scl = 10; break;
            case 10201200: scl = 40; break;
            case 10201300: scl = 20; break;
            case 10201400: scl = 0; break;
            case 10201500: scl = 10; break;
            case 10201600: scl = 10; break;
            case 10201700: scl = 10; break;
            case 10201800: scl = 10; break;
            case 10201900: scl = 10; break;
            case 10202000: scl = 20; break;
            case 10202100: scl = 10; break;
            case 10202200: scl = 10; break;
            case 10202300: scl = 20; break;
            case 10202400: scl = 10; break;
        }
        switch (scl) {
            case 0: spriteOffset = 0; break;
            case 10: spriteOffset = 4; break;
            case 20: spriteOffset = 8; break;
            case 30: spriteOffset = 13; break;
            case 40: spriteOffset = 17; break;
        }
        // For example, type 10200600 gives scl 40, spriteOffset 17 and scale 40/128 = 0.3125.
        scale = scl / 128f;
    }
    
    public final void addWaypoint(int t, int x, int y, int z, int flowSpeed, int flowX, int flowZ, Group library) {
        // Stores world x and z by adding the segment position; rows are written only while slots
        // remain, but the count advances on each call.
        if (waypointCount < waypoints.length) {
            waypoints[waypointCount][0] = this.x + x;
            waypoints[waypointCount][1] = this.z + z;
            waypoints[waypointCount][2] = flowSpeed;
            waypoints[waypointCount][3] = flowX;
            waypoints[waypointCount][4] = flowZ;
        }
        waypointCount++;
    }
    
    /**
     * Returns the stored row itself, or null unless the best squared distance is below 65000,
     * which is just under 255 units.
     */
    public final int[] nearestWaypoint(float[] pos) {
        int findX = (int)pos[0];
        int findZ = (int)pos[2];
        int match = nearestIndex;
        int x = waypoints[match][0] - findX;
        int z = waypoints[match][1] - findZ;
        int d = x * x + z * z;
        // Apart from the previous match, only waypoints with x greater than the query x are
        // candidates, and a candidate replaces the match only when strictly closer.
        for (int i = 0; i < waypoints.length; i++) {
            if (waypoints[i][0] > findX) {
                x = waypoints[i][0] - findX;
                z = waypoints[i][1] - findZ;
                int d2;
                if ((d2 = x * x + z * z) < d) {
                    d = d2;
                    match = i;
                } 
            } 
        }
        nearestIndex = match;
        if (d < 65000) return waypoints[match];
        return null;
    }
    
    public final Group getGroup() {
        return group;
    }
    
    /**
     * childData keeps world x and z, but the node is translated by the local offsets because it
     * becomes a child of the already translated group; hidden children are copied but never
     * attached.
     */
    public final void addChild(int typeId, int x, int y, int z, int slot, Group library, boolean visible) {
        childData[slot][0] = typeId;
        childData[slot][1] = this.x + x;
        childData[slot][2] = y;
        childData[slot][3] = this.z + z;
        childNodes[slot] = (Node) library.find(typeId).duplicate();
        if (visible) {
            group.addChild(childNodes[slot]);
            // y is given in hundredths of a unit
            childNodes[slot].setTranslation(x, y / 100f, z);
        } else childData[slot][1] = -1000;
    }
    
    /**
     * Positions at or before the segment's z take the first exit; with z = 100 and pos[2] = 120
     * the second exit id is returned.
     */
    public final int chooseExit(float pos[]) {
        if (exitIds.length > 1) {
            int exit = 0;
            if (pos[2] - z <= 0) exit = 0;
            else exit = 1;
            return exitIds[exit];
        } else return exitIds[0];
    }
    
    /**
     * Meshes reachable from the group get scope 15 with picking off, then mesh 1111 gets scope
     * 3840 with picking on; since 15 & 3840 is 0, a pick with scope 3840 can hit only that mesh.
     */
    public final void configureMeshes() {
        applyScopeRecursive(group);
        ((Mesh) group.find(1111)).setScope(3840);
        ((Mesh) group.find(1111)).setPickingEnable(true);
    }
    
    /**
     * Returns 0 when no child is near, 1 when it also records hitX and hitZ, 2 for 55000002, and 3
     * or 4 for 55000020 or 55000022, which are then disabled and moved to x -1000 so they trigger
     * once.
     */
    public final int checkInteraction(float[] position, Group group, float[] v1) {
        for (int i = 0; i < childData.length; i++) {
            // A cheap x-only test within 10 units runs before the 8-unit circle test.
            if (Math.abs(childData[i][1] - position[0]) < 10)
            if (isWithinRange(position[0], childData[i][1], position[2], childData[i][3], 8)) {
                switch(childData[i][0]) {
                    case 55000001: 
                        hitZ = childData[i][3];
                        hitX = childData[i][1];
                        return 1;
                    case 55000002: 
                        return 2;
                    case 55000003: 
                        hitZ = childData[i][3];
                        hitX = childData[i][1];
                        return 1;
                    case 55000005: 
                        hitZ = childData[i][3];
                        hitX = childData[i][1];
                        return 1;
                    case 55000006: 
                        hitZ = childData[i][3];
                        hitX = childData[i][1];
                        return 1;
                    case 55000020: 
                        childData[i][1] = -1000;
                        childNodes[i].setRenderingEnable(false);
                        childNodes[i].setPickingEnable(false);
                        return 3;
                    case 55000022: 
                        childData[i][1] = -1000;
                        childNodes[i].setRenderingEnable(false);
                        childNodes[i].setPickingEnable(false);
                        return 4;
                }
            }
        }
        return 0;
    }
    
    /**
     * Compares squared distances strictly: (3, 4) against (0, 0) with range 8 gives 25 < 64, true,
     * while a distance of exactly 8 gives false.
     */
    public final boolean isWithinRange(float x1, int x2, float y1, int y2, int range) {
        boolean r = false;
        int range2 = range * range;
        float dx = Math.abs(x1 - x2);
        float dy = Math.abs(y1 - y2);
        if (dx*dx + dy*dy < range2) r = true;
        return r;
    }

    /**
     * The first getReferences call only counts and the second fills the array; the walk visits
     * every referenced Object3D, not only scene children.
     */
    final void applyScopeRecursive(Object3D o) {
        int refs;
        if ((refs = o.getReferences(null)) > 0) {
            Object3D[] nested = new Object3D[refs];
            o.getReferences(nested);
            for (int i = 0; i < refs; i++) {
                if (nested[i] instanceof Mesh) {
                    ((Mesh)nested[i]).setScope(15);
                    ((Mesh)nested[i]).setPickingEnable(false);
                }
                applyScopeRecursive(nested[i]);
            }
        }
    }


    
    /**
     * Casts a horizontal ray from pos along v1's x and z and returns the hit normal with y set to
     * 0, or null when v1 has no horizontal length, nothing is hit within length, or the hit is not
     * mesh 1111.
     */
    public final float[] castWallNormal(Group group, float[] v1, float[] pos, float length) {
        float[] normalPos = new float[2];
        float normalLength;
        if ((normalLength = (float)Math.sqrt(v1[0]*v1[0] + v1[2]*v1[2])) != 0.0F) {
            // Keeps only the direction: v1 = (3, y, 4) becomes (0.6, 0.8).
            normalPos[0] = v1[0] / normalLength;
            normalPos[1] = v1[2] / normalLength;
            RayIntersection res = new RayIntersection();
            float[] v2 = new float[3];
            this.group.getTranslation(v2);
            // Group.pick takes the ray in the group's local coordinates, so the group's
            // translation is removed here.
            v2[0] = pos[0] - v2[0];
            v2[1] = pos[1] - v2[1];
            v2[2] = pos[2] - v2[2];
            float distance;
            if (this.group.pick(3840, v2[0], v2[1], v2[2], normalPos[0], 0, normalPos[1], res) && 
                    (distance = res.getDistance()) < length) {
                switch(res.getIntersected().getUserID()) {
                    case 1111: 
                        float[] norm = new float[3];
                        norm[0] = res.getNormalX();
                        norm[1] = 0;
                        norm[2] = res.getNormalZ();
                        return norm;
                }
            }
        }
        return null;
    }
}

/*
 * Reads a level description text resource of comma-separated values and builds the array of track
 * segments from it. loadLevel walks the text with one moving cursor, creating each LevelSegment
 * and then passing it its entries as waypoints or child nodes, filtered by the type argument. It
 * also records the level name and a track length that progressPercent divides by, so loadLevel
 * must run first.
 */
import javax.microedition.m3g.Group;

public final class LevelLoader {
    private String levelName;
    private int trackLength;
    
    public final String getLevelName() {
        return levelName;
    }

    /**
     * library supplies the nodes that segments copy by user ID; type decides which of the child
     * ids 55000020 and 55000022 are hidden.
     */
    public final LevelSegment[] loadLevel(int level, Group library, int type) {
        // Asks the VM to collect garbage before the new level's text and node copies are
        // allocated.
        System.gc();
        String nodeMap = "";
        int index = 0, index2 = 0, index3 = 0, end, i;
        LevelSegment[] r = null;
        // For example, level 3 reads /leveldata3.txt.
        nodeMap = ResourceLoader.readText(new StringBuffer().append("/leveldata").append(level).append(".txt").toString());
        int index4 = 0, index5 = 0, index6 = 0, j = 0;
        index = nodeMap.indexOf(',', index);
        levelName = nodeMap.substring(index4, index);
        // From here index2 marks the start of the next field and end the comma after it, so every
        // read first moves index2 past the previous comma.
        index2 = index + 1;
        end = nodeMap.indexOf(',', index2);
        r = new LevelSegment[Integer.parseInt(nodeMap.substring(index2, end))];
        for (i = 0; i < r.length; i++) {
            index2 = end + 1;
            end = nodeMap.indexOf(',', index2);
            // Each segment record has nine fields: an id, the library type id, x, y, z, two exit
            // ids, the entry total and how many of those entries are waypoints.
            index3 = Integer.parseInt(nodeMap.substring(index2, end));
            index2 = end + 1;
            end = nodeMap.indexOf(',', index2);
            index4 = Integer.parseInt(nodeMap.substring(index2, end));
            index2 = end + 1;
            end = nodeMap.indexOf(',', index2);
            index5 = Integer.parseInt(nodeMap.substring(index2, end));
            index2 = end + 1;
            end = nodeMap.indexOf(',', index2);
            index6 = Integer.parseInt(nodeMap.substring(index2, end));
            index2 = end + 1;
            end = nodeMap.indexOf(',', index2);
            j = Integer.parseInt(nodeMap.substring(index2, end));
            index2 = end + 1;
            end = nodeMap.indexOf(',', index2);
            int exit1 = Integer.parseInt(nodeMap.substring(index2, end));
            index2 = end + 1;
            end = nodeMap.indexOf(',', index2);
            int exit2 = Integer.parseInt(nodeMap.substring(index2, end));
            index2 = end + 1;
            end = nodeMap.indexOf(',', index2);
            int entryTotal = Integer.parseInt(nodeMap.substring(index2, end));
            index2 = end + 1;
            end = nodeMap.indexOf(',', index2);
            // When no comma follows, the field runs to one character before the end of the text,
            // so the file's last value needs no trailing comma.
            if (end == -1) end = nodeMap.length() - 1;
            int waypointTotal = Integer.parseInt(nodeMap.substring(index2, end));
            // Child slots are the non-waypoint entries: entryTotal 5 with waypointTotal 2 gives 3
            // slots.
            LevelSegment ns = r[i] = new LevelSegment(index3, index4, index5, index6, j, exit1, exit2, entryTotal - waypointTotal, waypointTotal, library);
            if (entryTotal != 0) {
                int slot = 0;
                for (int p = 0; p < entryTotal; p++) {
                    index2 = end + 1;
                    end = nodeMap.indexOf(',', index2);
                    index3 = Integer.parseInt(nodeMap.substring(index2, end));
                    index2 = end + 1;
                    end = nodeMap.indexOf(',', index2);
                    index4 = Integer.parseInt(nodeMap.substring(index2, end));
                    index2 = end + 1;
                    end = nodeMap.indexOf(',', index2);
                    index5 = Integer.parseInt(nodeMap.substring(index2, end));
                    index2 = end + 1;
                    end = nodeMap.indexOf(',', index2);
                    index6 = Integer.parseInt(nodeMap.substring(index2, end));
                    // Entries of type 55000004 carry three more fields, stored in the file as
                    // flowX, flowZ, flowSpeed and reordered here for addWaypoint.
                    if (index3 == 55000004) {
                        index2 = end + 1;
                        end = nodeMap.indexOf(',', index2);
                        j = Integer.parseInt(nodeMap.substring(index2, end));
                        index2 = end + 1;
                        end = nodeMap.indexOf(',', index2);
                        exit1 = Integer.parseInt(nodeMap.substring(index2, end));
                        index2 = end + 1;
                        end = nodeMap.indexOf(',', index2);
                        exit2 = Integer.parseInt(nodeMap.substring(index2, end));
                        ns.addWaypoint(index3, index4, index5, index6, exit2, j, exit1, library);
                    }
                    else {
                        boolean visible = true;
                        // Type 2 hides 55000022, type 1 hides 55000020, type 0 hides both, and any
                        // other type shows all children.
                        if (type == 2 && index3 == 55000022
                                || type == 1 && index3 == 55000020
                                || type == 0 && (index3 == 55000022 || index3 == 55000020)) 
                            visible = false;
                        ns.addChild(index3, index4, index5, index6, slot, library, visible);
                        // slot counts only child entries, so waypoints leave no gaps in the child
                        // arrays.
                        slot++;
                    }
                }
                // Segments without entries skip mesh scope setup.
                ns.configureMeshes();
            }
        }
        // Track length is taken from the x position of the last segment
        for (i = 0; i < r.length; i++) {
            trackLength = r[i].x;
        }
        return r;
    }
    
    public final int progressPercent(float progress) {
        // Truncates toward zero: progress 250 on a track length of 1000 gives 25.
        return (int)((progress/trackLength)*100);
    }
}

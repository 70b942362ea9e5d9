package com.rallabex.maps.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallabex.maps.app.view.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TileRequestGeneratorTest {

    /** Rule (job 5): every tile of the 5x5 area from the start zoom down to zoom 16, each parent before its children. */
    @Test
    public void generatesEveryTileOfTheAreaDownToZoom16() {
        List<Tile> tiles = generate(Integer.MAX_VALUE);
        Set<Long> keys = new HashSet<>();
        int[] perZoom = new int[17];
        for (Tile tile : tiles) {
            keys.add(tile.key);
            perZoom[tile.zoom]++;
            // Shifting by (zoom - 14) maps each tile to its zoom 14 ancestor, which must lie in x
            // 100..104, y 50..54.
            int baseX = tile.mapX >> (tile.zoom - 14);
            int baseY = tile.mapY >> (tile.zoom - 14);
            assertTrue(tile.serverId == 3 && baseX >= 100 && baseX < 105 && baseY >= 50 && baseY < 55);
        }
        // 25 + 100 + 400 = 525 distinct keys, so no tile is produced twice.
        assertEquals(525, keys.size());
        assertEquals(Arrays.asList(25, 100, 400), Arrays.asList(perZoom[14], perZoom[15], perZoom[16]));
        // The second tile (15, 200, 100) is the first child of (14, 100, 50), so children follow
        // their parent directly.
        assertEquals(Arrays.asList(15, 200, 100), Arrays.asList(tiles.get(1).zoom, tiles.get(1).mapX, tiles.get(1).mapY));
    }

    /** Rule (job 5, cancel): a false answer ends its level, so a listener that keeps answering false stops it. */
    @Test
    public void stopsWhenListenerReturnsFalse() {
        // The first tile is added and then answered false (1 <= 0 fails), which ends generation.
        assertEquals(1, generate(0).size());
        assertEquals(8, generate(5).size());
    }

    private static List<Tile> generate(int accepted) {
        List<Tile> tiles = new ArrayList<>();
        // -25600 / 256 = -100 and -12800 / 256 = -50 place the area at tiles x 100, y 50 of zoom
        // 14, for source 3, down to zoom 16.
        new TileRequestGenerator(14, -25600, -12800, 256, 3, 16)
                .generate(tile -> tiles.add(tile) && tiles.size() <= accepted);
        return tiles;
    }
}

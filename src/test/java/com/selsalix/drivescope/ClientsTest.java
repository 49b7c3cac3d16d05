/*
 * Checks the two network clients against temporary files: OsmClient's disk cache of limit tiles,
 * its offline behaviour and its retry timings, and TomTomClient's background lookups through a
 * replaced http function. It also checks TomTomClient's counters after a refusal, and that a new
 * instance reads back the cache of the one before.
 */
package com.selsalix.drivescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The map and TomTom clients' caches, background requests and failures. */
public class ClientsTest {

    @Test public void osmClientDropsOldFormatsAndUnreadableTilesAndQueuesNothingOffline() throws Exception {
        File dir = Files.createTempDirectory("limits").toFile();
        Files.writeString(new File(dir, "z1_1_1.json").toPath(), "{}");
        Files.writeString(new File(dir, OsmClient.PREFIX + Osm.key(28.48, -81.45) + ".json").toPath(), "{roto");
        OsmClient c = new OsmClient(dir);
        // Only the prefixed file counts, and the z1_1_1 name is dropped on load. The unreadable
        // file goes once around reads it, as the zero below shows.
        assertEquals(1, c.cachedTiles());
        c.online = false;
        assertTrue(c.around(28.48, -81.45, System.currentTimeMillis()).isEmpty());
        assertEquals(0, c.cachedTiles());
        // For five failures the retry waits 90 s, and the server rest is 10 min.
        assertEquals(90_000, OsmClient.retryDelay(5));
        assertEquals(600_000, OsmClient.serverRest(5));
        c.shutdown();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), and fails if the condition is still false
     * after that.
     */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test public void tomTomClientAsksInTheBackgroundRestsAfterARefusalAndKeepsItsCache() throws Exception {
        File cache = Files.createTempFile("tomtom", ".json").toFile();
        TomTomClient c = new TomTomClient(cache);
        long now = System.currentTimeMillis();
        assertNull(c.at(28.48, -81.445, 0, 30, "", now, "d"));             // no key: no lookup
        int[] code = {200};
        c.key = "k";
        c.http = (url, body) -> { body.append("{\"addresses\":[{\"address\":{\"speedLimit\":\"45.00MPH\",\"streetName\":\"Lake Road\"}}]}"); return code[0]; };
        // With a key, the first ask still gives null. The answer arrives in the background and is
        // served from the cache only on a later call.
        assertNull(c.at(28.48, -81.445, 0, 30, "", now, "d"));
        await(() -> c.ok == 1);
        TomTom.Result r = c.at(28.48, -81.445, 0, 30, "", now + 1000, "d");
        assertEquals(45, r.limit, 0);
        assertEquals("Lake Road", r.road);

        code[0] = 403;
        await(() -> { c.at(28.60, -81.445, 0, 30, "", now + 10_000, "d"); return c.errors == 1; });   // asked once the first is done
        assertEquals(403, c.lastHttp);
        assertFalse(c.th.shouldCall(28.70, -81.445, 0, 30, "", now + 300_000, "d"));
        c.shutdown();
        TomTomClient again = new TomTomClient(cache);
        assertEquals(1, again.cells());
        // Both the answered request and the refused one count toward the day, but only the answer
        // became a cached cell.
        assertEquals(2, again.th.callsToday);
    }
}

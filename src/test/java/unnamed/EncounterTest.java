package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.OnMap.*;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Random encounters on the start map's grass: zone 2 fights one step in five, zone 1 (the corner
// cell 12,10) always.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EncounterTest {

    // A roll that is always the same; rolls counts how often the map rolled.
    static final class Fixed extends Random {
        final int value;
        int rolls;

        Fixed(int value) {
            this.value = value;
        }

        public int nextInt() {
            rolls++;
            return value;
        }
    }

    @Test
    public void a_noRollWhileTheCountdownRunsAndNoFightAtTheChancesEdge() throws Exception {
        enter("hunter");
        goTo(7, 9);
        Fixed roll = new Fixed(20);
        map.random = roll;
        AppState.counterC = 2;
        step(RIGHT); // onto zone 2 grass: the countdown goes to 1
        assertEquals(0, roll.rolls);
        step(RIGHT); // 0: rolled, and 20 is not under the chance of 20
        assertEquals(1, roll.rolls);
        assertSame(map, screen());
        step(UP); // no zone: nothing to roll for
        assertCell(9, 8);
        assertEquals(1, roll.rolls);
        assertSame(map, screen());
    }
}

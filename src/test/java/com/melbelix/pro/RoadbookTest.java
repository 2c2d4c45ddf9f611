/*
 * Exercises Roadbook editing, its JSON round trip, the DS-state lookups and how PositionAdapter
 * rows render, all against the app that AppCase provides. The tests show that a fresh Roadbook
 * holds two positions, that insertPosition(i, p) places p after index i, and that each
 * distanceDelta is the distance to the next position. Inserting a position splits that delta and
 * deleting one merges it back. The last test reads MainActivity's posAdapter by reflection, fills
 * it, then inspects the rendered cards.
 */
package com.melbelix.pro;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RoadbookTest extends AppCase {

    /**
     * Builds a Position that carries only a distance and a delta, with every other field null,
     * false or -1.
     */
    private static Position at(Double distance, Double delta) {
        return new Position(null, distance, delta, null, null, null, -1, false, false, false);
    }

    @Test
    public void insertSplitsADeltaDeleteMergesItAndUndoGoesBackOneEdit() {
        Roadbook r = new Roadbook(app);
        Position start = r.get(0);
        // The whole 60 km stage starts out as one delta on the first position, so the insert below
        // has something to split.
        start.distanceDelta = 60.0;
        // A distance of 12 lies inside the 60 km delta, so the delta is cut into 12 and 48, which
        // still add up to 60.
        r.insertPosition(0, at(12.0, null));
        assertEquals(12.0, r.get(0).distanceDelta, 1e-9);
        assertEquals(48.0, r.get(1).distanceDelta, 1e-9);

        // Removing the inserted position hands its 48 back to the position before it: 12 + 48 =
        // 60.
        r.deletePosition(1);
        assertEquals(2, r.size());
        assertEquals(60.0, r.get(0).distanceDelta, 1e-9);

        // Undo reverses the delete, bringing back three positions and the 12/48 split.
        r.undoLastEdit();
        assertEquals(3, r.size());
        assertEquals(12.0, r.get(0).distanceDelta, 1e-9);
        // A second undo changes nothing, so the insert before the delete stays in place.
        r.undoLastEdit();
        assertEquals(3, r.size());

        // a position beyond the delta does not split it
        r.insertPosition(1, at(70.0, null));
        // The 48 km delta is left as it is, and the new position gets no delta of its own.
        assertEquals(48.0, r.get(1).distanceDelta, 1e-9);
        assertNull(r.get(2).distanceDelta);
    }

    @Test
    public void jsonRoundTripKeepsEveryFieldAndItsAbsence() throws Exception {
        Roadbook r = new Roadbook(app);
        // Every constructor slot is filled, so the string comparison below shows that no field is
        // lost on the way to JSON and back.
        r.insertPosition(0, new Position("DS", 10.0, 2.5, 60.0, 90, 120, 43800, false, true, false));
        Roadbook copy = new Roadbook(app, r.toString());
        assertEquals(r.toString(), copy.toString());
        // Inserting after index 0 puts the position at index 1.
        Position ds = copy.get(1);
        assertEquals("DS", ds.name);
        assertEquals(2.5, ds.distanceDelta, 0);
        assertEquals(90, (int) ds.percent);
        assertEquals(120, (int) ds.pause);
        assertTrue(ds.isStart);

        // The TC start has no vDS, so its JSON has no key for it, and reading it back gives null
        // and -1 rather than 0.
        JSONObject tcStart = new JSONObject(copy.get(0).toString());
        assertFalse(tcStart.has("vDS"));
        assertNull(new Position(tcStart).vDS);
        assertEquals(-1, new Position(tcStart).hms_perfectTime);
    }

    @Test
    public void dsStateComesFromTheNearestStartOrFinishBefore() {
        Roadbook r = new Roadbook(app);
        r.insertPosition(0, new Position("S", 10.0, null, 60.0, 100, null, 0, false, true, false));
        r.insertPosition(1, at(15.0, null));
        r.insertPosition(2, new Position("SF", 20.0, null, 60.0, 100, null, 0, false, true, true));
        r.insertPosition(3, new Position("F", 25.0, null, null, null, null, 0, false, false, true));
        // Indices -1 and 0 lie before any DS, index 2 follows S, index 3 is SF, and index 4 is F,
        // which ends the DS.
        assertFalse(r.getDSState(-1));
        assertFalse(r.getDSState(0));
        assertTrue(r.getDSState(2));
        assertTrue(r.getDSState(3));
        assertFalse(r.getDSState(4));
        assertEquals(100, (int) r.getPercent(0));
        // Index 2 has no vDS of its own, so the 60 must come from a neighbouring DS position.
        assertEquals(60.0, r.getvDS(2), 0);
    }

    @Test
    public void rowsShowEnteredCalculatedAndDisagreeingValuesApart() throws Exception {
        MainActivity main = startMain().get();
        PositionAdapter adapter = field(main, "posAdapter");
        // 12 * 3600 + 600 s is 12:10:00, and vDS is 60 km/h.
        adapter.insert(0, new Position("DS", 10.0, 5.0, 60.0, 100, null, 12 * 3600 + 600, false, true, false));
        // This row has no distance of its own: 10 + 5 from the DS delta gives the 15.00 shown
        // below.
        adapter.insert(1, new Position("Pass", null, 5.0, null, null, 90, 12 * 3600 + 17 * 60, false, false, false));
        adapter.insert(2, new Position("Wrong", 17.0, null, null, null, null, -1, false, false, false));

        View ds = card(main, 1);
        assertEquals("12:10:00", text(ds, R.id.passTime));
        // The comments column of a DS row shows its speed, including the trailing space.
        assertEquals("60.0 km/h ", text(ds, R.id.pComments));
        // 5 km at 60 km/h and a 90 s pause after the start: ideal 12:16:30, passed 30 s late
        View pass = card(main, 2);
        assertEquals("15.00", text(pass, R.id.distance));
        assertEquals("12:17:00 (+30)", text(pass, R.id.passTime));
        // The 90 s pause is shown as hh:mm:ss.
        assertEquals("pause 00:01:30", text(pass, R.id.pComments));

        // The colours tell an entered distance from a calculated one.
        int entered = ((TextView) ds.findViewById(R.id.distance)).getCurrentTextColor();
        int calculated = ((TextView) pass.findViewById(R.id.distance)).getCurrentTextColor();
        int wrong = ((TextView) card(main, 3).findViewById(R.id.distance)).getCurrentTextColor();
        assertTrue(entered != calculated);
        // 17 entered where 20 follows from the deltas
        assertEquals(main.getResources().getColor(R.color.color_late), wrong);
    }
}

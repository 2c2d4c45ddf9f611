/*
 * Unit tests of Calculator on hand-built roadbooks of Position rows, with times in seconds of the
 * day. book runs preCalculate, so each test sees the derived distances and stage times. The tests
 * then check how distances chain, the ideal times of a stage, the TC and DS status for a given
 * distance and time, the midnight wrap, and the time-difference and margin helpers.
 */
package com.melbelix.pro;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The calculator alone: it needs no Android.
 */
public class CalculatorTest {
    /**
     * Seconds in an hour, so 12 * H is noon.
     */
    static final int H = 3600;

    private static Position at(Double distance, int passTime) {
        // A plain row with only a distance and a pass time set; a pass time of -1 marks a row
        // without a time.
        return new Position(null, distance, null, null, null, null, passTime, false, false, false);
    }

    private static Position tc(double distance, int passTime) {
        // A row named TC with the first boolean set; every test opens and closes its section with
        // one of these.
        return new Position("TC", distance, null, null, null, null, passTime, true, false, false);
    }

    private static ArrayList<Position> book(Position... positions) {
        ArrayList<Position> b = new ArrayList<Position>(Arrays.asList(positions));
        Calculator.preCalculate(b);
        return b;
    }

    @Test
    public void preCalculateChainsDistancesAndStageTimes() {
        // Start row at 10 km and 12:10. The 5.0 is its delta to the next row, and the 60.0 with 50
        // gives the 30 km/h that the comments below use.
        Position start = new Position("DS", 10.0, 5.0, 60.0, 50, null, 12 * H + 600, false, true, false);
        Position noDistance = at(null, -1);
        noDistance.distanceDelta = 5.0;
        Position paused = at(20.0, -1);
        paused.pause = 120;
        Position finish = new Position("F", 30.0, null, null, null, null, -1, false, false, true);
        ArrayList<Position> b = book(tc(0, 12 * H), start, noDistance, paused, finish, tc(60, 13 * H));

        // the distance-less position is placed by the delta before it, the next by its own delta
        assertEquals(15.0, b.get(2).calculatedDistance, 1e-9);
        assertEquals(20.0, b.get(3).calculatedDistance, 1e-9);
        assertEquals(10.0, b.get(3).calculatedDistanceDelta, 1e-9);
        // at 30 km/h: 5 km is 600 s, another 5 km 600 s plus a 120 s pause
        assertEquals(12 * H + 1200, b.get(2).hms_perfectTime);
        assertEquals(12 * H + 1920, b.get(3).hms_perfectTime);
        assertEquals(12 * H + 1920 + 1200, b.get(4).hms_perfectTime);
        // no stage after the finish
        assertEquals(-1, b.get(5).hms_perfectTime);
    }

    @Test
    public void preCalculateBreaksTheChainAtAnUnknownLeg() {
        ArrayList<Position> b = book(tc(0, 12 * H), at(null, -1), at(30.0, -1), at(40.0, -1));
        // With no distance and no delta, the TC start's delta and the second row's distance stay
        // unknown. The 30 km row after that unknown leg also gets no calculated distance, but its
        // delta of 10 to the 40 km row is known.
        assertNull(b.get(0).calculatedDistanceDelta);
        assertNull(b.get(1).calculatedDistance);
        assertNull(b.get(2).calculatedDistance);
        // an entered distance starts the chain again
        assertEquals(10.0, b.get(2).calculatedDistanceDelta, 1e-9);
    }

    @Test
    public void tcStatusGradesTheMinutesAgainstTheMargin() {
        // 60 km in an hour; at 15 km the ideal time is 12:15 and the margin 2 minutes
        ArrayList<Position> b = book(tc(0, 12 * H), tc(60, 13 * H));
        // 60 km/h from 12:00, so 15 km is reached after 900 s. getMargin gives 1 at 10 km and 2 at
        // 11 km, hence the 2-minute margin.
        int ideal = 12 * H + 15 * 60;
        Calculator.Status good = Calculator.calculate(b, 15, ideal + 30);
        assertEquals(ideal, good.hms_TCidealTime);
        assertEquals(30, good.hms_TClateTime);
        assertEquals(2, good.marginMinutes);
        assertEquals(Calculator.STATUS_GOOD, good.TCstatus);
        assertEquals(60.0, good.v_avg, 1e-6);
        // Being 30 s late still counts as good, and being exactly 2 minutes early is within the
        // margin. Being 3 minutes early counts as fast, and 60 s late as late.
        assertEquals(Calculator.STATUS_MARGIN, Calculator.calculate(b, 15, ideal - 2 * 60).TCstatus);
        assertEquals(Calculator.STATUS_FAST, Calculator.calculate(b, 15, ideal - 3 * 60).TCstatus);
        assertEquals(Calculator.STATUS_LATE, Calculator.calculate(b, 15, ideal + 60).TCstatus);

        // before the section: neutral until its start time, then late
        Calculator.Status early = Calculator.calculate(b, -5, 11 * H);
        assertEquals(Calculator.STATUS_NEUTRAL, early.TCstatus);
        assertEquals(5.0, early.v_due, 1e-6);
        assertEquals(Calculator.STATUS_LATE, Calculator.calculate(b, -5, 12 * H + 60).TCstatus);
    }

    @Test
    public void tcSectionWrapsOverMidnight() {
        // The section runs from 23:50 to 00:10, 20 km in 1200 s, which is 60 km/h. The 10 km point
        // is ideally reached at 00:00, time 0, so 30 s counts as late time. v_due covers the 10 km
        // left over the 570 s from 00:00:30 to 00:10.
        ArrayList<Position> b = book(tc(0, 23 * H + 50 * 60), tc(20, 10 * 60));
        Calculator.Status s = Calculator.calculate(b, 10, 30);
        assertEquals(60.0, s.v_avg, 1e-6);
        assertEquals(0, s.hms_TCidealTime);
        assertEquals(30, s.hms_TClateTime);
        assertEquals(Calculator.STATUS_GOOD, s.TCstatus);
        assertEquals(3600.0 * 10 / 570, s.v_due, 1e-6);
    }

    @Test
    public void dsLateTimeFollowsTheSetSpeed() {
        Position start = new Position("DS", 10.0, null, 60.0, 100, null, 12 * H + 600, false, true, false);
        Position slower = new Position(null, 20.0, null, 30.0, 100, null, -1, false, false, false);
        ArrayList<Position> b = book(tc(0, 12 * H), start, slower, tc(60, 13 * H));
        // 10 km at 60 km/h, then 5 km at 30 km/h: ideal 12:30
        Calculator.Status s = Calculator.calculate(b, 25, 12 * H + 30 * 60 + 7);
        assertTrue(s.onDS);
        assertEquals(30.0, s.setSpeed, 1e-9);
        assertEquals(7, s.hms_DSlateTime);
        assertEquals(Calculator.STATUS_LATE, s.DSstatus);
        assertEquals(Calculator.STATUS_FAST, Calculator.calculate(b, 25, 12 * H + 29 * 60).DSstatus);
        // a start without a time has no stage
        start.hms_passTime = -1;
        assertFalse(Calculator.calculate(b, 25, 12 * H).onDS);
    }

    @Test
    public void timeDifferencesStayWithinADay() {
        // timeDiff from 23:00 to 01:00 wraps forward to 2 h. timeSignedDiff(a, b) gives b - a
        // moved into the range from -12 h to just under +12 h, so a 23 h gap becomes +1 h and 12 h
        // becomes -12 h.
        assertEquals(2 * H, Calculator.timeDiff(23 * H, H));
        assertEquals(-H, Calculator.timeSignedDiff(H, 0));
        assertEquals(H, Calculator.timeSignedDiff(23 * H, 0));
        assertEquals(-12 * H, Calculator.timeSignedDiff(0, 12 * H));
        assertEquals(0, Calculator.getMargin(0));
        assertEquals(1, Calculator.getMargin(10));
        assertEquals(2, Calculator.getMargin(11));
    }
}

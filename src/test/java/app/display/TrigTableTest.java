package app.display;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The star field's sine and cosine: the right function in each quadrant, scaled by the radius asked for. */
public class TrigTableTest {
    @Test
    public void sineAndCosineOfEachQuadrantScaleByTheRadius() {
        assertArrayEquals(new int[] {0, 100, 0, -100}, new int[] {TrigTable.sin(0, 100), TrigTable.sin(90, 100),
                TrigTable.sin(180, 100), TrigTable.sin(270, 100)});
        assertArrayEquals(new int[] {100, 0, -100, 0}, new int[] {TrigTable.cos(0, 100), TrigTable.cos(90, 100),
                TrigTable.cos(180, 100), TrigTable.cos(270, 100)});
        assertArrayEquals(new int[] {80, 138}, new int[] {TrigTable.sin(30, 160), TrigTable.cos(30, 160)});
    }
}

/*
 * Pins down version ordering: segments compare as numbers, and isNewer holds only when the first
 * version is strictly greater.
 */
package com.quanevo.weigh.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionComparatorTest {

    @Test
    void comparesNumericallyPerSegment() {
        // As text "1.0.10" would sort below "1.0.9", but numerically 10 > 9.
        assertTrue(VersionComparator.compare("1.0.10", "1.0.9") > 0);
        assertTrue(VersionComparator.compare("1.0.4", "1.1") < 0);
        // A missing third segment counts as 0, so these two versions tie.
        assertEquals(0, VersionComparator.compare("1.1", "1.1.0"));
        assertTrue(VersionComparator.isNewer("2.0", "1.9.9"));
        assertFalse(VersionComparator.isNewer("1.0.4", "1.0.4"));
    }
}

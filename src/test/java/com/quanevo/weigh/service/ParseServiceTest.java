/*
 * Covers ParseService's two entry points: parseOrThrow raises ParseException carrying the failing
 * script, while parse returns null for the same failure.
 */
package com.quanevo.weigh.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quanevo.weigh.exception.ParseException;

import org.junit.jupiter.api.Test;

class ParseServiceTest {

    private final ParseService parseService = new ParseService();

    @Test
    void defaultScriptReadsReversedDigits() {
        // The default script must turn the frame =05.21= into 12.5; the serial and session tests
        // rely on the same value.
        assertEquals(12.5, parseService.parse(ParseService.getDefaultParseCode(), "=05.21="));
    }

    @Test
    void scriptWithoutNumberFails() {
        ParseException e = assertThrows(ParseException.class,
                () -> parseService.parseOrThrow("'abc'", "=05.21="));
        assertEquals("'abc'", e.getParseCode());
        // A script with a syntax error also surfaces as ParseException.
        assertThrows(ParseException.class, () -> parseService.parseOrThrow("rawData.(", "x"));
        assertNull(parseService.parse("'abc'", "=05.21="));
    }
}

/*
 * Feeds malformed specs to OutcomeParser and compares the exact ParseException message, which
 * gives the 1-based line and column, what was expected and what was found there.
 */
package ru.brivaren.melbet.outcomedef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.text.ParseException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class OutcomeParserTest {

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "''                                  | line 1, column 1: expected 'package <name>', found end of file",
            "package a.\\nsport x                | line 1, column 11: expected identifier after '.', found end of line",
            "package a\\n// c\\n\\nM: x%          | line 4, column 1: expected 'sport <name>', found 'M'",
            "package a\\nsport x\\nM x%          | line 3, column 3: expected ':', found 'x'",
            "package a\\nsport x\\nM: t{}        | line 3, column 6: expected enum value, found '}'",
            "package a\\nsport x\\nM: t{a}(v)    | line 3, column 10: expected a type code (#, %, ^), found ')'",
            "package a\\nsport x\\nM: t{a}(v#    | line 3, column 11: expected ')', found end of line",
            "package a\\nsport x\\nM: on^off^    | line 3, column 7: expected whitespace or end of line, found 'o'",
    })
    void malformedSpecNamesLineColumnAndExpectation(String spec, String message) {
        // CsvSource leaves the two characters backslash and n as they are, so they are turned into
        // real newlines here.
        final OutcomeParser parser = new OutcomeParser(new StringReader(spec.replace("\\n", "\n")));

        final ParseException e = assertThrows(ParseException.class, parser::definitionPackage);

        assertEquals(message, e.getMessage());
    }
}

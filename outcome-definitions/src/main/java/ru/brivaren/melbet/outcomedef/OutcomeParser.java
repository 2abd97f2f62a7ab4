package ru.brivaren.melbet.outcomedef;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;

/**
 * Reads one outcome spec file into a {@link DefinitionsPackage}.
 *
 * <pre>
 * // comment lines start with //; blank lines are ignored
 * package ru.brivaren.melbet.betcalculator.football
 * sport football
 *
 * MatchResult: rn{home draw away}
 * IndividualTotalGoals: team{first second} mode{under over}(goals#)
 * NotScoreTotal: atLeast^ mode{under over} zero^ on^
 * </pre>
 *
 * {@code package} and {@code sport} come first, then one outcome per line: {@code ClassName:} and its parameters in
 * chain order, separated by whitespace. A simple parameter is a name and a {@link SimpleType} code ({@code #} decimal,
 * {@code %} integer, {@code ^} boolean); an enum parameter is a name and its values in braces, optionally followed by
 * its additional simple parameter in parentheses. Names and values are Java identifiers. Malformed input is a
 * {@link ParseException} whose message gives the line, the column and what was expected there.
 */
public class OutcomeParser {
    private static final String CODES = "#%^";

    private final BufferedReader reader;
    private String line = "";
    private int lineNumber;
    private int pos;

    public OutcomeParser(Reader reader) {
        this.reader = new BufferedReader(reader);
    }

    public DefinitionsPackage definitionPackage() throws IOException, ParseException {
        final String packageName = header("package", true);
        final String sport = header("sport", false);
        final DefinitionsPackage result = new DefinitionsPackage(packageName, sport);
        while (nextLine()) {
            final String className = identifier("outcome class name");
            skipSpaces();
            expect(':', "':'");
            skipSpaces();
            final OutcomeParameterDefinition first = parameter();
            OutcomeParameterDefinition last = first;
            while (!atEnd()) {
                if (!Character.isWhitespace(peek())) {
                    throw error("whitespace or end of line");
                }
                skipSpaces();
                if (!atEnd()) {
                    last = last.add(parameter());
                }
            }
            result.addDefinition(new OutcomeDefinition(className, first));
        }
        return result;
    }

    private String header(String keyword, boolean qualified) throws IOException, ParseException {
        final String expected = String.format("'%s <name>'", keyword);
        if (!nextLine()) {
            throw error(expected);
        }
        final int start = pos;
        if (!keyword.equals(identifier(expected))) {
            pos = start;
            throw error(expected);
        }
        if (atEnd() || !Character.isWhitespace(peek())) {
            throw error("whitespace");
        }
        skipSpaces();
        final StringBuilder name = new StringBuilder(identifier(keyword + " name"));
        while (qualified && !atEnd() && peek() == '.') {
            pos++;
            name.append('.').append(identifier("identifier after '.'"));
        }
        skipSpaces();
        if (!atEnd()) {
            throw error("end of line");
        }
        return name.toString();
    }

    private OutcomeParameterDefinition parameter() throws ParseException {
        final String name = identifier("parameter name");
        if (atEnd() || peek() != '{') {
            return simpleParameter(name, "'{' or a type code (#, %, ^)");
        }
        pos++;
        final EnumOutcomeParameterDefinition result = new EnumOutcomeParameterDefinition(name);
        skipSpaces();
        result.addValue(identifier("enum value"));
        skipSpaces();
        while (atEnd() || peek() != '}') {
            result.addValue(identifier("enum value or '}'"));
            skipSpaces();
        }
        pos++;
        if (!atEnd() && peek() == '(') {
            pos++;
            result.setAdditionalParam(simpleParameter(identifier("parameter name"), "a type code (#, %, ^)"));
            expect(')', "')'");
        }
        return result;
    }

    private SimpleOutcomeParameter simpleParameter(String name, String expected) throws ParseException {
        if (atEnd() || CODES.indexOf(peek()) < 0) {
            throw error(expected);
        }
        return new SimpleOutcomeParameter(name, SimpleType.from(String.valueOf(line.charAt(pos++))));
    }

    /**
     * Moves to the next line that is neither blank nor a comment, past its leading whitespace.
     */
    private boolean nextLine() throws IOException {
        while (true) {
            line = reader.readLine();
            lineNumber++;
            pos = 0;
            if (line == null) {
                line = "";
                return false;
            }
            final String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("//")) {
                skipSpaces();
                return true;
            }
        }
    }

    private String identifier(String expected) throws ParseException {
        final int start = pos;
        if (atEnd() || !Character.isJavaIdentifierStart(peek())) {
            throw error(expected);
        }
        while (!atEnd() && Character.isJavaIdentifierPart(peek())) {
            pos++;
        }
        return line.substring(start, pos);
    }

    private void expect(char c, String expected) throws ParseException {
        if (atEnd() || peek() != c) {
            throw error(expected);
        }
        pos++;
    }

    private void skipSpaces() {
        while (!atEnd() && Character.isWhitespace(peek())) {
            pos++;
        }
    }

    private boolean atEnd() {
        return pos >= line.length();
    }

    private char peek() {
        return line.charAt(pos);
    }

    private ParseException error(String expected) {
        final String found = line.isEmpty() ? "end of file" : atEnd() ? "end of line" : "'" + peek() + "'";
        return new ParseException(String.format("line %d, column %d: expected %s, found %s",
                lineNumber, pos + 1, expected, found), pos);
    }
}

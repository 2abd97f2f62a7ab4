/*
 * Runs ParserOutcomesReporting with a project that points at the parent pom as execution root and
 * checks the CSV it writes in the working directory: a header plus 89 rows for each of the two
 * sites, MatchResult among them.
 */
package ru.brivaren.melbet.reporting;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;

class ParserOutcomesReportingTest {

    private static final Path REPORT = Paths.get("parser-outcome-reporting.csv");

    @Test
    void reportsEveryOutcomeOfBothSitesWithoutCalculatorSources() throws Exception {
        final MavenProject root = new MavenProject();
        // Resolved against the working directory, so the root pom must sit one level above where
        // the test runs.
        root.setFile(Paths.get("..", "pom.xml").toAbsolutePath().normalize().toFile());
        root.setExecutionRoot(true);
        final ParserOutcomesReporting mojo = new ParserOutcomesReporting();
        // The mojo's project field is set by reflection, made accessible first.
        final Field project = ParserOutcomesReporting.class.getDeclaredField("project");
        project.setAccessible(true);
        project.set(mojo, root);
        try {
            mojo.execute();

            assertThat(Files.readAllLines(REPORT))
                    .hasSize(1 + 2 * 89)
                    .contains("Domain,Sport,OutcomeSpecs,Can Calculate,Can Parse,Parsing Tested",
                            "Marathonbet.com,football,MatchResult,false,true,true",
                            "1xbet.com,football,MatchResult,false,true,true");
        } finally {
            // Deleted in finally, so a failed assertion does not leave the report behind.
            Files.deleteIfExists(REPORT);
        }
    }
}

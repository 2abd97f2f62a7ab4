/*
 * Maven goal, run in verify by default and only on the execution root, that writes a CSV coverage
 * report of outcome classes. For each configured site it re-parses every spec file under
 * betcalculator/src/main/outcomespecs. For each outcome class name it checks, by whole-identifier
 * lookup, three sources: the sport's calculator source, the site's match-details parser source,
 * and a YAML file in the site's test resources for that sport. One Record per site, package and
 * class name is collected, then all rows are written to parser-outcome-reporting.csv. Errors are
 * logged rather than thrown, so the build carries on.
 */
package ru.brivaren.melbet.reporting;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.project.MavenProject;

import ru.brivaren.melbet.outcomedef.DefinitionsPackage;
import ru.brivaren.melbet.outcomedef.OutcomeDefinition;
import ru.brivaren.melbet.outcomedef.OutcomeParser;

@Mojo(name = "parser-reporting", defaultPhase = LifecyclePhase.VERIFY) public class ParserOutcomesReporting extends AbstractMojo {

    /**
     * Java-style identifier. getWords splits text into these tokens so lookups match whole names:
     * "FooBar" is not found inside "FooBarX".
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /**
     * Relative path, so the file is created in the process working directory, not necessarily the
     * project directory.
     */
    private static final String PARSER_OUTCOME_REPORTING = "parser-outcome-reporting.csv";
    /**
     * Filled once in the static block. Each entry contributes a full set of rows, in this order.
     */
    private static final List<Params> PARAMS = new ArrayList<>();

    static {
        PARAMS.add(new Params("Marathonbet.com",
                "ru.brivaren.melbet.mparser",
                "/parser/src/test/resources/mSite"));
        PARAMS.add(new Params("1xbet.com",
                "ru.brivaren.melbet.xparser",
                "/parser/src/test/resources/xSite"));
    }

    @Component
    private MavenProject project;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        try {
            // Only the root project produces the report
            if (Objects.isNull(project) || !project.isExecutionRoot()) {
                return;
            }
            // Rows from all sites are gathered first, then written once, the first site's rows
            // first.
            List<Record> records = new ArrayList<>();
            PARAMS.forEach(param -> records.addAll(generateReportData(param)));
            createCSVFile(records);
        } catch (Exception e) {
            // Logs instead of rethrowing, so a reporting problem does not fail the build and no
            // CSV is written.
            getLog().error(e);
        }
    }

    /**
     * Builds rows for one site. A missing parser source makes getWords throw IOException, which is
     * logged and skips that whole package while the others continue.
     */
    private List<Record> generateReportData(Params param) {
        List<Record> records = new ArrayList<>();
        for (DefinitionsPackage p : getDefinitionsPackages()) {
            try {
                // Keeps the text after the last dot, so a package "specs.football" yields
                // "football", capitalised below to "Football".
                String sport = p.getPackageName().replaceAll(".*\\.", "");
                // A parser package containing "x" uses the X-prefixed name, e.g.
                // XFootballMatchDetails.java instead of FootballMatchDetails.java.
                final String matchDetails = param.getParserPackage().contains("x") ? "X%sMatchDetails.java" : "%sMatchDetails.java";
                final String capitalizeSport = StringUtils.capitalize(sport);
                // Dots become slashes, so ru.brivaren.melbet.xparser maps to
                // ru/brivaren/melbet/xparser under the parser module's source tree.
                final String path = String.format("%s/parser/src/main/java/%s/" + matchDetails,
                        project.getBasedir(), param.getParserPackage().replaceAll("\\.", "/"), capitalizeSport);
                final Set<String> words = getWords(new File(path));

                final String pathToCalculator = String.format("%s/betcalculator/src/main/java/ru/brivaren/melbet/betcalculator/calc/%sOutcomeCalculator.java",
                        project.getBasedir(), capitalizeSport);
                final File calculator = new File(pathToCalculator);
                // A missing calculator file counts as mentioning nothing, unlike a missing parser
                // file, which skips the package.
                final Set<String> wordsCalc = calculator.exists() ? getWords(calculator) : Set.of();

                final List<String> classNames = p.getDefinitions()
                        .stream().map(OutcomeDefinition::getClassName).collect(Collectors.toList());

                final String domain = param.getDomain();
                classNames
                        .forEach(cs -> {
                            // Rescans the site's resource folders once per class name.
                            boolean existsInYaml = isExistsInYaml(project.getBasedir() + param.getResource(), sport, cs);
                            // Argument order matches the CSV columns: calculator mention is Can
                            // Calculate, parser mention is Can Parse, YAML mention is Parsing
                            // Tested.
                            Record record = new Record(domain, sport, cs, wordsCalc.contains(cs), words.contains(cs), existsInYaml);
                            records.add(record);
                        });
            } catch (IOException e) {
                getLog().error(e);
            }
        }
        return records;
    }

    /**
     * Collects the distinct identifier tokens over all lines. Comments and string contents are
     * tokenised too, so a name mentioned only there still counts.
     */
    private Set<String> getWords(File file) throws IOException {
        return Files.readAllLines(file.toPath())
                .stream()
                .flatMap(s -> {
                    Matcher m = ID.matcher(s);
                    List<String> ids = new ArrayList<>();
                    while (m.find()) {
                        ids.add(m.group());
                    }
                    return ids.stream();
                })
                .collect(Collectors.toSet());
    }

    private void createCSVFile(List<Record> records) {
        // The header row is printed first. Closing the printer and writer at the end of the try
        // flushes the rows.
        try (FileWriter out = new FileWriter(PARSER_OUTCOME_REPORTING);
             CSVPrinter printer = CSVFormat.DEFAULT
                     .withHeader("Domain", "Sport", "OutcomeSpecs", "Can Calculate", "Can Parse", "Parsing Tested")
                     .print(out)) {
            for (Record r : records) {
                printer.printRecord(r.getDomain(), r.getSport(), r.getOutcomeSpecs(), r.isCanCalculate(), r.getExists(), r.getYamlExists());
            }
        } catch (IOException e) {
            getLog().error(e);
        }
    }


    /**
     * A missing spec directory makes requireNonNull throw NullPointerException, and a parse
     * failure is rethrown unchecked. Both escape generateReportData's IOException catch and end
     * the run in execute's catch.
     */
    private List<DefinitionsPackage> getDefinitionsPackages() {
        return Arrays.stream(Objects.requireNonNull(new File(project.getBasedir() + "/betcalculator", "src/main/outcomespecs").listFiles()))
                .map((File definitionFile) -> {
                    try (Reader reader = new FileReader(definitionFile)) {
                        final OutcomeParser outcomeParser = new OutcomeParser(reader);
                        return outcomeParser.definitionPackage();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Looks in each resource subfolder whose name contains the sport, so "football" also matches
     * "football-old". In each game folder there, only the first file whose name contains "yaml" is
     * checked, and listFiles order is unspecified. The result is true as soon as one such file has
     * specs as a token.
     */
    private boolean isExistsInYaml(String path, String sport, String specs) {
        File[] sportsFolders = new File(path).listFiles();
        return Arrays.stream(Objects.requireNonNull(sportsFolders))
                .filter(dir -> dir.getName().contains(sport))
                .flatMap(dir -> Arrays.stream(Objects.requireNonNull(dir.listFiles())))
                .anyMatch(gameFolder -> {
                    File[] yamls = Objects.requireNonNull(gameFolder.listFiles(pathname -> pathname.getName().contains("yaml")));
                    if (yamls.length == 0) {
                        return false;
                    }
                    File yaml = yamls[0];
                    try {
                        return getWords(yaml).stream().anyMatch(str -> str.equals(specs));
                    } catch (IOException e) {
                        // A read failure is logged and that game folder counts as not matching.
                        getLog().error(e);
                    }
                    return false;
                });
    }

    /**
     * Immutable report row for one site, sport and outcome class name.
     */
    private static class Record {
        private final String domain;
        private final String sport;
        private final String outcomeSpecs;
        private final boolean canCalculate;
        private final boolean exists;
        private final boolean yamlExists;

        Record(String domain, String sport, String outcomeSpecs, boolean canCalculate, boolean exists, boolean yamlExists) {
            this.domain = domain;
            this.sport = sport;
            this.outcomeSpecs = outcomeSpecs;
            this.canCalculate = canCalculate;
            this.exists = exists;
            this.yamlExists = yamlExists;
        }

        String getDomain() {
            return domain;
        }

        String getSport() {
            return sport;
        }

        String getOutcomeSpecs() {
            return outcomeSpecs;
        }

        public boolean isCanCalculate() {
            return canCalculate;
        }

        boolean getExists() {
            return exists;
        }

        boolean getYamlExists() {
            return yamlExists;
        }
    }
}

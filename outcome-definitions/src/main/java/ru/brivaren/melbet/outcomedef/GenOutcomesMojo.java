/*
 * Maven goal, bound to generate-sources by default, that turns definition files into Java sources.
 * It parses each file under src/main/outcomespecs into a DefinitionsPackage with OutcomeParser. It
 * then builds one JavaPoet file per outcome definition through OutcomeJavaClass and writes them to
 * generated-sources/melbet in the build directory. Last, it registers that folder as a compile
 * source root. Any failure, including a parse error tagged with its file name, is rethrown as
 * MojoExecutionException so the build stops.
 */
package ru.brivaren.melbet.outcomedef;

import com.squareup.javapoet.JavaFile;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.project.MavenProject;

import ru.brivaren.melbet.outcomedef.gen.OutcomeJavaClass;

@Mojo(name = "gen-outcomes", defaultPhase = LifecyclePhase.GENERATE_SOURCES) public final class GenOutcomesMojo extends AbstractMojo {

    public static final String DEFINITIONS_DIR = "src/main/outcomespecs";

    /**
     * Injected by Maven. It supplies the base directory used to find definition files and the
     * build directory used for output.
     */
    @Component
    MavenProject project;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        try {
            // Every package is parsed and every class generated before any file is written, so a
            // failure in any definition leaves nothing written.
            List<JavaFile> javaFiles = getDefinitionsPackages().stream()
                            .map(definitionsPackage -> definitionsPackage.getDefinitions().stream()
                                    .map(outcomeDefinition ->
                                            new OutcomeJavaClass(definitionsPackage, outcomeDefinition).getJavaFile())
                                    .collect(Collectors.toList()))
                            .flatMap(Collection::stream)
                            .collect(Collectors.toList());
            for (JavaFile javaFile : javaFiles) {
                javaFile.writeTo(getSourceRoot());
            }
            // Runs after writing. Without it the compile phase would not see the generated
            // directory.
            addCompileSourceRoot();
        } catch (Exception e) {
            throw new MojoExecutionException(getClass().getSimpleName() + " failed", e);
        }
    }

    private List<DefinitionsPackage> getDefinitionsPackages() throws Exception {
        // A missing directory makes listFiles return null, which becomes an empty array, so the
        // goal then generates nothing instead of failing.
        return Arrays.stream(Optional.ofNullable(new File(project.getBasedir(), DEFINITIONS_DIR).listFiles()).orElse(new File[0]))
                .map((File definitionFile) -> {
                    try (Reader reader = new FileReader(definitionFile)) {
                        final OutcomeParser outcomeParser = new OutcomeParser(reader);
                        return outcomeParser.definitionPackage();
                    } catch (Exception e) {
                        // Prefixes the file path so the build error points at the definition file
                        // that failed to parse.
                        throw new RuntimeException(definitionFile + ": " + e.getMessage(), e);
                    }
                })
                .collect(Collectors.toList());
    }

    private File getSourceRoot() {
        return new File(project.getBuild().getDirectory() +
                File.separator + "generated-sources" + File.separator + "melbet");
    }

    private void addCompileSourceRoot() {
        final File directory = getSourceRoot();
        getLog().info("Adding compile source root for outcomes: " + directory);
        project.addCompileSourceRoot(directory.getAbsolutePath());
    }
}

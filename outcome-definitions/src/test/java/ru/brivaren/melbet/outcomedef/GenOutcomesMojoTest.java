/*
 * Runs GenOutcomesMojo on a spec copied into a temporary project, compiles the generated sources
 * with the system Java compiler and loads them through a child class loader. Generated outcomes
 * must round-trip through fromString and fromLong, set the sign bit in toLong and keep enum order;
 * a malformed spec must fail naming the file and position. mojo() builds the fake project, chain()
 * drives a generated builder by reflection, and compile() writes classes under the temporary
 * directory.
 */
package ru.brivaren.melbet.outcomedef;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenOutcomesMojoTest {

    /**
     * JUnit creates and deletes this directory around each test, so the two tests never see each
     * other's output.
     */
    @TempDir
    Path dir;

    private GenOutcomesMojo mojo(String specResource) throws Exception {
        // The mojo reads specs from DEFINITIONS_DIR under the project base, so the spec is copied
        // there.
        final Path specs = Files.createDirectories(dir.resolve(GenOutcomesMojo.DEFINITIONS_DIR));
        Files.copy(Paths.get(getClass().getResource("/outcomespecs/" + specResource).toURI()),
                specs.resolve(specResource));
        final MavenProject project = new MavenProject();
        // Maven takes the base directory from this file's parent, which makes it dir; the pom
        // itself is never written.
        project.setFile(dir.resolve("pom.xml").toFile());
        // The build directory decides where generated sources land, which the first test checks as
        // target/generated-sources/melbet.
        project.getBuild().setDirectory(dir.resolve("target").toString());
        final GenOutcomesMojo mojo = new GenOutcomesMojo();
        mojo.project = project;
        return mojo;
    }

    @Test
    void generatedOutcomesCompileAndRoundTrip() throws Exception {
        final GenOutcomesMojo mojo = mojo("gentest.spec");
        mojo.execute();

        final Path sources = dir.resolve("target/generated-sources/melbet");
        // The mojo must register its output as a compile source root, or a real build would not
        // compile the generated classes.
        assertThat(mojo.project.getCompileSourceRoots()).contains(sources.toAbsolutePath().toString());
        final Path classes = Files.createDirectories(dir.resolve("classes"));
        compile(sources, classes);

        // The test loader is the parent, so generated classes resolve Outcome to the test's own
        // copy; with a separate copy the cast to Outcome in chain() would fail.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toUri().toURL()},
                getClass().getClassLoader())) {
            final Class<?> handicap = loader.loadClass("ru.brivaren.melbet.gentest.Handicap");
            // Calls the static home(-1.5), then exact(true) and corners(7) on each returned
            // builder.
            final Outcome negative = chain(handicap, "home", -1.5, "exact", true, "corners", 7);
            final Outcome positive = chain(handicap, "away", 2.5, "exact", false, "corners", -3);
            final Outcome winner = chain(loader.loadClass("ru.brivaren.melbet.gentest.Winner"), "draw");

            // The string form is the class name, '#', then each step name joined by dots, with its
            // argument in parentheses where it has one.
            assertEquals("ru.brivaren.melbet.gentest.Handicap#home(-1.5).exact(true).corners(7)",
                    negative.toString());
            assertEquals("ru.brivaren.melbet.gentest.Winner#draw", winner.toString());
            assertEquals("testsport", winner.getSport());
            for (Outcome outcome : List.of(negative, positive, winner)) {
                final Class<?> type = outcome.getClass();
                assertEquals(outcome, type.getMethod("fromString", String.class).invoke(null, outcome.toString()));
                // fromString and fromLong are static, so they are invoked with a null receiver.
                assertEquals(outcome, type.getMethod("fromLong", long.class).invoke(null, outcome.toLong()));
                assertTrue(outcome.toLong() < 0, "toLong sets the sign bit");
            }
            assertTrue(negative.toLong() < positive.toLong(), "home before away");
        }
    }

    @Test
    void malformedSpecFailsNamingFileAndPlace() throws Exception {
        final GenOutcomesMojo mojo = mojo("malformed.spec");

        final MojoExecutionException e = assertThrows(MojoExecutionException.class, mojo::execute);

        // The parser's ParseException is wrapped as the cause, with the spec file name added to
        // its message.
        assertThat(e.getCause().getMessage())
                .contains("malformed.spec")
                .contains("line 5, column 39: expected '{' or a type code (#, %, ^), found end of line");
    }

    /**
     * Calls the builder chain: each name followed by its argument, if it has one.
     */
    private static Outcome chain(Class<?> outcomeClass, Object... steps) throws Exception {
        // Null is the receiver for the first, static call; later calls use the object the previous
        // step returned.
        Object current = null;
        Class<?> type = outcomeClass;
        for (int i = 0; i < steps.length; i++) {
            final String name = (String) steps[i];
            // A step takes an argument only when the next element is not a String: for ("draw")
            // there is none, while for ("home", -1.5) -1.5 is passed and ++i skips it.
            final boolean hasArgument = i + 1 < steps.length && !(steps[i + 1] instanceof String);
            current = hasArgument
                    ? type.getMethod(name, primitive(steps[i + 1])).invoke(current, steps[++i])
                    : type.getMethod(name).invoke(current);
            // The next step is looked up on the runtime class of the object just returned.
            type = current.getClass();
        }
        return (Outcome) current;
    }

    private static Class<?> primitive(Object value) {
        // getMethod needs the exact parameter type, so a boxed value is mapped to its primitive;
        // anything other than Double or Integer is taken as boolean.
        return value instanceof Double ? double.class : value instanceof Integer ? int.class : boolean.class;
    }

    private static void compile(Path sources, Path classes) throws IOException {
        final JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null);
             Stream<Path> walk = Files.walk(sources)) {
            final List<File> javaFiles = walk.filter(p -> p.toString().endsWith(".java"))
                    .map(Path::toFile).collect(Collectors.toList());
            // The test's own classpath lets the generated code resolve the outcomedef types; with
            // a null writer and listener, compiler messages go to System.err.
            final boolean compiled = javac.getTask(null, files, null,
                    List.of("-classpath", System.getProperty("java.class.path"), "-d", classes.toString()),
                    null, files.getJavaFileObjectsFromFiles(javaFiles)).call();
            assertTrue(compiled, "generated sources compile");
        }
    }
}

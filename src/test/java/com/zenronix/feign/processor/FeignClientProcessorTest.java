/*
 * Tests the annotation processor by running javac on a generated one-class source in a temporary
 * folder, then checking either the compiler messages or the interface the processor writes. Each
 * test calls compile with optional properties text and a declaration, and all compiler and
 * processor messages collect in output. The success test loads the compiled result from the out
 * folder and checks the FeignClient name and url built from the properties.
 */
package com.zenronix.feign.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.processing.Processor;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.cloud.openfeign.FeignClient;

public class FeignClientProcessorTest {

    /**
     * Expected results come from these values: applicationName "orders" becomes name, and group
     * "g" and version "1.0" joined with the class name give url "g/1.0/com.a.OrderService".
     */
    private static final String PROPERTIES = "haotian.service.applicationName=orders\n"
            + "haotian.service.group=g\nhaotian.service.version=1.0\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Receives javac's diagnostics and also serves as the failure message for the assertions.
     */
    private final StringWriter output = new StringWriter();

    @Test
    public void writesFeignClientInterfaceBesideTheClass() throws Exception {
        assertTrue(output.toString(), compile(PROPERTIES, "public class OrderService {}"));

        // The same folder compile passes to -d, so it holds both OrderService and the generated
        // OrderServiceClient.
        File classes = new File(temp.getRoot(), "out");
        // The parent is the test's loader, so the FeignClient type read by getAnnotation matches
        // the annotation on the loaded class.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader())) {
            Class<?> client = loader.loadClass("com.a.OrderServiceClient");
            assertTrue(client.isInterface());
            FeignClient feign = client.getAnnotation(FeignClient.class);
            assertEquals("orders", feign.name());
            assertEquals("g/1.0/com.a.OrderService", feign.url());
        }
    }

    @Test
    public void rejectsAnnotatedInterface() throws Exception {
        assertFalse(compile(PROPERTIES, "public interface OrderService {}"));
        assertTrue(output.toString(), output.toString().contains("Only classes can be annotated with @GenerateFeignClient"));
    }

    @Test
    public void reportsMissingApplicationName() throws Exception {
        // Only group is given, so the applicationName key is absent.
        assertFalse(compile("haotian.service.group=g\n", "public class OrderService {}"));
        assertTrue(output.toString(), output.toString().contains("Name not found for key: haotian.service.applicationName"));
    }

    @Test
    public void reportsMissingPropertiesFile() throws Exception {
        // Null skips writing the file, so the resources folder is empty.
        assertFalse(compile(null, "public class OrderService {}"));
        assertTrue(output.toString(), output.toString().contains("Sorry, unable to find application.properties"));
    }

    /**
     * Compiles com.a.OrderService with the processor, loaded so that its own class path holds the
     * given application.properties (none when null), and returns whether the compile succeeded.
     */
    private boolean compile(String properties, String declaration) throws Exception {
        // TemporaryFolder.newFolder fails if the folder already exists, so compile can run only
        // once per test.
        File resources = temp.newFolder("resources");
        if (properties != null) {
            write(new File(resources, "application.properties"), properties);
        }
        File source = new File(temp.getRoot(), "src/com/a/OrderService.java");
        write(source, "package com.a;\n@com.zenronix.feign.processor.GenerateFeignClient\n" + declaration + "\n");
        File classes = temp.newFolder("out");

        List<URL> path = new ArrayList<>();
        // The resources folder comes before the test class path, so this application.properties is
        // found before any other copy.
        path.add(resources.toURI().toURL());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            path.add(new File(entry).toURI().toURL());
        }
        // The system loader's parent is the platform loader, which holds javax.annotation.processing.
        try (URLClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent())) {
            // The processor is loaded by name through this loader so its resource lookups see the
            // resources folder, and the cast works because Processor comes from the shared
            // platform loader.
            Processor processor = (Processor) loader.loadClass(FeignClientProcessor.class.getName()).newInstance();
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            StandardJavaFileManager files = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8);
            Iterable<? extends JavaFileObject> units = files.getJavaFileObjects(source);
            // Generated sources and classes both go to out; with a null diagnostic listener,
            // messages are written to output.
            JavaCompiler.CompilationTask task = javac.getTask(output, files, null,
                    Arrays.asList("-d", classes.getPath(), "-s", classes.getPath(), "-classpath", System.getProperty("java.class.path")),
                    null, units);
            // Setting processors explicitly skips service discovery, so only this instance runs.
            task.setProcessors(Collections.singletonList(processor));
            // Returns false when any error is reported, including errors raised by the processor.
            return task.call();
        }
    }

    private static void write(File file, String text) throws IOException {
        // Creates parent directories such as src/com/a before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}

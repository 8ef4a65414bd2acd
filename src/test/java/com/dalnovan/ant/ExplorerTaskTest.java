/*
 * Tests an Ant task that writes XML listings of the files under each fileset's directory, with
 * nested directory elements and hrefs relative to an xml:base. One test runs the example build
 * file with dir and out user properties. The others configure the task directly through a helper
 * and call execute. Output is checked by parsing it with DOM or by reading it line by line, and
 * failures by the start of the BuildException message.
 */
package com.dalnovan.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.types.FileSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExplorerTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Looks only at direct children and returns the first one whose tag and name attribute both
     * match; text nodes never match the tag, so the cast is reached only for elements. A miss
     * fails the test.
     */
    private static Element child(Element parent, String tag, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(tag) && ((Element) n).getAttribute("name").equals(name)) {
                return (Element) n;
            }
        }
        throw new AssertionError("no " + tag + " " + name);
    }

    /**
     * Turns backslashes into slashes and adds a trailing slash, so C:\t\in becomes C:/t/in/ and
     * the expected xml:base matches on any platform.
     */
    private static String base(File dir) {
        return dir.getPath().replace('\\', '/') + "/";
    }

    @Test
    public void exampleBuildWritesNestedListing() throws Exception {
        File dir = tmp.newFolder("in");
        new File(dir, "d/e").mkdirs();
        for (String path : new String[] {"a.txt", "d/b.txt", "d/e/c.txt"}) {
            assertTrue(new File(dir, path).createNewFile());
        }
        File out = new File(tmp.getRoot(), "out.xml");

        Project project = new Project();
        project.setUserProperty("dir", dir.getPath());
        project.setUserProperty("out", out.getPath());
        project.init();
        // The path is relative to the working directory, so the test must run where
        // example/build.xml exists; the user properties are set first so the build file sees them.
        ProjectHelper.configureProject(project, new File("example/build.xml"));
        project.executeTarget(project.getDefaultTarget());

        // The default factory is not namespace aware, so xml:base and xlink:href are read by their
        // literal qualified names.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out).getDocumentElement();
        assertEquals("root", root.getTagName());
        assertEquals(base(dir), root.getAttribute("xml:base"));
        assertEquals("a.txt", child(root, "file", "a.txt").getAttribute("xlink:href"));
        Element d = child(root, "directory", "d");
        assertEquals("d/b.txt", child(d, "file", "b.txt").getAttribute("xlink:href"));
        Element e = child(d, "directory", "e");
        assertEquals("d/e/c.txt", child(e, "file", "c.txt").getAttribute("xlink:href"));
    }

    /**
     * A null outfile leaves it unset; each directory becomes its own FileSet, added in argument
     * order.
     */
    private static ExplorerTask task(String outfile, File... dirs) {
        Project project = new Project();
        project.init();
        ExplorerTask task = new ExplorerTask();
        task.setProject(project);
        if (outfile != null) {
            task.setOutfile(outfile);
        }
        for (File dir : dirs) {
            FileSet set = new FileSet();
            set.setDir(dir);
            task.addFileset(set);
        }
        return task;
    }

    @Test
    public void eachFilesetGetsItsOwnRoot() throws IOException {
        File one = tmp.newFolder("one");
        File two = tmp.newFolder("two");
        assertTrue(new File(one, "x.txt").createNewFile());
        assertTrue(new File(two, "y.txt").createNewFile());
        File out = new File(tmp.getRoot(), "out.xml");

        task(out.getPath(), one, two).execute();

        List<String> lines = Files.readAllLines(out.toPath());
        assertEquals(6, lines.size());
        assertTrue(lines.get(0).startsWith("<root xml:base=\"" + base(one) + "\""));
        assertEquals("<file name=\"x.txt\" xlink:href=\"x.txt\"/>", lines.get(1));
        assertTrue(lines.get(3).startsWith("<root xml:base=\"" + base(two) + "\""));
        assertEquals("<file name=\"y.txt\" xlink:href=\"y.txt\"/>", lines.get(4));
    }

    @Test
    public void errors() throws IOException {
        File dir = tmp.newFolder("in");
        // Expected message prefixes must match the task's text character by character; the last
        // one is followed by the path, whose missing parent directory causes the failure.
        assertFails(task(null, dir), "Output file path is not specified.");
        assertFails(task(new File(dir, "out.xml").getPath()), "No target directory is specfified.");
        assertFails(task(new File(dir, "missing/out.xml").getPath(), dir), "Unable to write to file: ");
    }

    private static void assertFails(ExplorerTask task, String message) {
        try {
            task.execute();
            // fail throws an AssertionError, which the BuildException catch does not swallow.
            fail("no BuildException: " + message);
        } catch (BuildException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith(message));
        }
    }
}

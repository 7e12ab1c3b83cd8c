/*
 * Unzips an archive whose folder entry comes before the file inside it. It does this first in
 * full, and then with the three-argument unzip, which returns one File. Both forms must cope with
 * the docs/ entry and write the file's bytes unchanged.
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import host.AppRunner;

@RunWith(AppRunner.class)
public class FileUtilityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anArchiveWithFolderEntriesUnzipsItsFiles() throws Exception {
        File zip = folder.newFile("docs.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The name ends in a slash, which is what makes ZipEntry treat it as a directory. The
            // entry has no data.
            out.putNextEntry(new ZipEntry("docs/"));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("docs/a.txt"));
            out.write("abc".getBytes("UTF-8"));
            out.closeEntry();
        }
        File all = folder.newFolder("all");
        FileUtility.unzip(zip.getPath(), all.getPath());
        assertArrayEquals("abc".getBytes("UTF-8"), Files.readAllBytes(new File(all, "docs/a.txt").toPath()));

        // With docs as the third argument, the returned File is a.txt itself: its name is checked
        // and its bytes must still be the three written.
        File first = FileUtility.unzip(zip.getPath(), folder.newFolder("first").getPath(), "docs");
        assertEquals("a.txt", first.getName());
        assertArrayEquals("abc".getBytes("UTF-8"), Files.readAllBytes(first.toPath()));
    }
}

package take.tdeco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs TdecoMain as a user does, in a fresh working directory, on archives made by zip. tree.zip
 * holds doc.txt, dir/ and dir/inner.txt, with a comment on each entry and on the archive;
 * stored.zip a stored h.txt; nofolder.zip sub/a.txt without sub/; corrupt.zip bad.txt, whose
 * first data byte is set to 0xFF, then next.txt.
 */
public class TdecoMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static final File TREE_ZIP = new File("src/test/resources/tree.zip").getAbsoluteFile();
	private static final File CORRUPT_ZIP = new File("src/test/resources/corrupt.zip").getAbsoluteFile();

	private String run(File fWorkDir, String... sArgs) throws Exception{
		List<String> lsCommand = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), TdecoMain.class.getName()));
		lsCommand.addAll(Arrays.asList(sArgs));
		Process p = new ProcessBuilder(lsCommand).directory(fWorkDir).redirectErrorStream(true).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)){
			p.destroyForcibly();
			fail("still running");
		}
		return new String(p.getInputStream().readAllBytes());
	}

	/**
	 * Checks each named entry of the archive against what was written.
	 */
	private void assertExtracted(File fZip, File fWorkDir, String sOutput, String... sNames) throws Exception{
		try (ZipFile zf = new ZipFile(fZip)){
			for (String sName : sNames){
				ZipEntry ze = zf.getEntry(sName);
				File fl = new File(fWorkDir, sName);
				assertTrue(sOutput, sOutput.contains("file name:" + sName + "\n"));
				if (ze.isDirectory()){
					assertTrue(sName, fl.isDirectory());
				}
				else{
					assertArrayEquals(sName, zf.getInputStream(ze).readAllBytes(), Files.readAllBytes(fl.toPath()));
				}
			}
		}
	}

	@Test
	public void extractsEveryEntryAndPassesOverTheCentralDirectory() throws Exception{
		File fWorkDir = tmp.newFolder();
		String sOutput = run(fWorkDir, TREE_ZIP.getPath());
		assertExtracted(TREE_ZIP, fWorkDir, sOutput, "doc.txt", "dir/", "dir/inner.txt");
		assertFalse(sOutput, sOutput.contains("signature error"));
		assertTrue(sOutput, sOutput.contains("reach to the file end"));
	}

	@Test
	public void tinyBufferGivesTheSameBytes() throws Exception{
		File fWorkDir = tmp.newFolder();
		assertExtracted(TREE_ZIP, fWorkDir, run(fWorkDir, "7", TREE_ZIP.getPath()), "doc.txt", "dir/", "dir/inner.txt");
	}

	@Test
	public void refusesEntryOutsideWorkingDirectory() throws Exception{
		File fWorkDir = tmp.newFolder("work");
		String sOutput = run(fWorkDir, new File("src/test/resources/escape.zip").getAbsolutePath());
		assertTrue(sOutput, sOutput.contains("FATAL - entry outside of working directory:../escape.txt"));
		assertFalse(new File(tmp.getRoot(), "escape.txt").exists());
	}

	@Test
	public void archiveCutInsideEntryDataStops() throws Exception{
		byte[] byZip = Files.readAllBytes(TREE_ZIP.toPath());
		// The central directory follows the last entry's data; cut 5 bytes before it.
		int iCut = new String(byZip, "ISO-8859-1").indexOf("PK\u0001\u0002") - 5;
		File fCut = tmp.newFile("cut.zip");
		Files.write(fCut.toPath(), Arrays.copyOf(byZip, iCut));
		File fWorkDir = tmp.newFolder();
		String sOutput = run(fWorkDir, fCut.getPath());
		assertTrue(sOutput, sOutput.contains("Input data error"));
		assertExtracted(TREE_ZIP, fWorkDir, sOutput, "doc.txt", "dir/");
	}

	@Test
	public void storedEntryIsWrittenAsItIs() throws Exception{
		File fWorkDir = tmp.newFolder();
		File fZip = new File("src/test/resources/stored.zip").getAbsoluteFile();
		assertExtracted(fZip, fWorkDir, run(fWorkDir, fZip.getPath()), "h.txt");
	}

	@Test
	public void fileWithoutFolderEntryGetsItsFolder() throws Exception{
		File fWorkDir = tmp.newFolder();
		File fZip = new File("src/test/resources/nofolder.zip").getAbsoluteFile();
		assertExtracted(fZip, fWorkDir, run(fWorkDir, fZip.getPath()), "sub/a.txt");
	}

	@Test
	public void brokenEntryDataEndsThatEntryOnly() throws Exception{
		File fWorkDir = tmp.newFolder();
		String sOutput = run(fWorkDir, CORRUPT_ZIP.getPath());
		assertExtracted(CORRUPT_ZIP, fWorkDir, sOutput, "next.txt");
		assertTrue(sOutput, sOutput.contains("reach to the file end"));
		// With a compressed size 60 bytes too large, the data read holds next.txt's local header,
		// and reading goes back to it.
		byte[] byZip = Files.readAllBytes(CORRUPT_ZIP.toPath());
		byZip[18] += 60;
		File fLong = tmp.newFile("long.zip");
		Files.write(fLong.toPath(), byZip);
		fWorkDir = tmp.newFolder();
		sOutput = run(fWorkDir, fLong.getPath());
		assertExtracted(CORRUPT_ZIP, fWorkDir, sOutput, "next.txt");
		assertTrue(sOutput, sOutput.contains("reach to the file end"));
	}

	@Test
	public void wrongArgumentCountLogsFatalOnly() throws Exception{
		assertEquals("FATAL - argument number arror\n", run(tmp.newFolder()));
	}
}

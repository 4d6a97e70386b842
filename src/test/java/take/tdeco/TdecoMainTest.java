package take.tdeco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs TdecoMain as a user does, in a fresh working directory, on archives made by zip. tree.zip
 * holds doc.txt, dir/ and dir/inner.txt, with a comment on each entry and on the archive.
 */
public class TdecoMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static final File TREE_ZIP = new File("src/test/resources/tree.zip").getAbsoluteFile();

	private String run(File fWorkDir, String... sArgs) throws Exception{
		List<String> lsCommand = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), TdecoMain.class.getName()));
		lsCommand.addAll(Arrays.asList(sArgs));
		Process p = new ProcessBuilder(lsCommand).directory(fWorkDir).redirectErrorStream(true).start();
		String sOutput = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return sOutput;
	}

	/**
	 * Checks each entry of the archive against what was written, up to the entry named sLast.
	 */
	private void assertExtracted(File fWorkDir, String sOutput, String sLast) throws Exception{
		try (ZipFile zf = new ZipFile(TREE_ZIP)){
			Enumeration<? extends ZipEntry> entries = zf.entries();
			String sName;
			do{
				ZipEntry ze = entries.nextElement();
				sName = ze.getName();
				File fl = new File(fWorkDir, sName);
				assertTrue(sOutput, sOutput.contains("file name:" + sName + "\n"));
				if (ze.isDirectory()){
					assertTrue(sName, fl.isDirectory());
				}
				else{
					assertArrayEquals(sName, zf.getInputStream(ze).readAllBytes(), Files.readAllBytes(fl.toPath()));
				}
			}while (!sName.equals(sLast));
		}
	}

	@Test
	public void extractsEveryEntryAndPassesOverTheCentralDirectory() throws Exception{
		File fWorkDir = tmp.newFolder();
		String sOutput = run(fWorkDir, TREE_ZIP.getPath());
		assertExtracted(fWorkDir, sOutput, "dir/inner.txt");
		assertFalse(sOutput, sOutput.contains("signature error"));
		assertTrue(sOutput, sOutput.contains("reach to the file end"));
	}

	@Test
	public void tinyBufferGivesTheSameBytes() throws Exception{
		File fWorkDir = tmp.newFolder();
		assertExtracted(fWorkDir, run(fWorkDir, "7", TREE_ZIP.getPath()), "dir/inner.txt");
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
		assertExtracted(fWorkDir, sOutput, "dir/");
	}
}
